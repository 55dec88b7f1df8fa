/*
 * List adapter whose items are drawable resource ids. Each item_mine row shows its id as the
 * iv_item image.
 */
package com.midevik.transmission.assistant.adapter;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.midevik.transmission.assistant.R;

import java.util.List;

public class MineMenuAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<Integer, BaseViewHolder> {

    public MineMenuAdapter(List<Integer> data) {
        super(R.layout.item_mine, data);
    }

    // 设置菜单图标
    @Override
    protected void convert(BaseViewHolder holder, Integer item) {
        // The item is used directly as a drawable resource id.
        holder.setImageResource(R.id.iv_item, item);
    }
}
