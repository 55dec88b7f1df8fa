/*
 * Backs a media picker grid: each row loads the item's thumbnail with Glide and ticks its check
 * box when the item is in selectedMedia. A click toggles membership, capped at maxCount, and
 * rebinds the clicked row so convert redraws its box.
 */
package com.midevik.transmission.assistant.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.entity.MediaModel;

import java.util.ArrayList;

/**
 * 本地媒体选择列表；点击切换选中，最多选maxCount个
 */
public class MediaPickerAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<MediaModel, BaseViewHolder> {

    private final int maxCount;

    private final ArrayList<MediaModel> selectedMedia = new ArrayList<>();

    public MediaPickerAdapter(ArrayList<MediaModel> data, int maxCount) {
        super(R.layout.item_picker_media, data);
        this.maxCount = maxCount;
        setOnItemClickListener((adapter, view, position) -> {
            MediaModel item = getData().get(position);
            // remove returns false when the item was not selected, so the one call both unselects
            // and tells a new pick apart.
            if (!selectedMedia.remove(item)) {
                if (selectedMedia.size() >= maxCount) {
                    Toast.makeText(view.getContext(), "最多选择" + maxCount + "个", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedMedia.add(item);
            }
            notifyItemChanged(position);
        });
    }

    @Override
    protected void convert(BaseViewHolder holder, MediaModel item) {
        Glide.with(getContext()).load(item.getPath()).into(holder.<ImageView>getView(R.id.iv_item));
        holder.<CheckBox>getView(R.id.cb_item).setChecked(selectedMedia.contains(item));
    }

    public ArrayList<MediaModel> getSelectedMedia() {
        return selectedMedia;
    }

    public void setMediaList(ArrayList<MediaModel> list) {
        // Clears the selection before binding the new list, so no pick from the old list survives.
        selectedMedia.clear();
        setList(list);
    }
}
