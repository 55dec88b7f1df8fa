/*
 * List adapter for video items that shows a Glide thumbnail, the duration and a status line for
 * one item at a time. updateProgress stores which position is compressing and its progress, then
 * rebinds that row. convert shows the status only on the row whose position matches. A progress of
 * 100 shows the done text, -100 the failed text, and any other value a percentage.
 */
package com.midevik.transmission.assistant.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import java.util.List;

public class CompressVideoAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<MediaModel, BaseViewHolder> {

    /**
     * -1 matches no position, so no status line shows until updateProgress is called.
     */
    private int compressingPosition = -1;
    private int compressProgress;

    public CompressVideoAdapter(List<MediaModel> data) {
        super(R.layout.item_compress_vid, data);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(BaseViewHolder holder, MediaModel item) {
        // 设置图片
        QMUIRadiusImageView2 qiv2_item = holder.getView(R.id.qiv2_item);
        com.bumptech.glide.Glide.with(getContext())
                .load(item.getPath())
                .into(qiv2_item);
        // 设置Tag
        holder.setText(R.id.tv_item1, item.getDuration());
        // 设置提示信息
        int position = getItemPosition(item);
        TextView tv_item2 = holder.getView(R.id.tv_item2);
        if (position == this.compressingPosition) {
            tv_item2.setVisibility(View.VISIBLE);
            if (compressProgress == 100) {
                tv_item2.setText("压缩完成~");
            } else if (compressProgress == -100) {
                tv_item2.setText("压缩失败！");
            } else {
                tv_item2.setText("压缩中 " + compressProgress + "%");
            }
        } else {
            // Hidden explicitly so that a recycled row does not keep another item's status.
            tv_item2.setVisibility(View.GONE);
        }
    }

    /**
     * 更新进度
     *
     * @param position 视频位置
     * @param progress 进度
     */
    public void updateProgress(int position, int progress) {
        this.compressingPosition = position;
        this.compressProgress = progress;
        // Only this row is rebound, so a row that showed the status earlier keeps its old text
        // until it is bound again.
        notifyItemChanged(position);
    }
}
