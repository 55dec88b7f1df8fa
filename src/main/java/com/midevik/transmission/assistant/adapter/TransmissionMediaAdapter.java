/*
 * Adapter for the media being sent, built from a copy of FileTransfer.mediaList. Each row shows a
 * Glide thumbnail and the size, plus the duration for items whose flag is 2. The transfer state
 * comes from FileTransfer.statusMap, looked up by the item's position. With no entry, the row
 * shows transmission1 and zero progress. SUCCESS fills the bar, SENDING and PROGRESS show
 * transmission2 with the progress value, and any other type shows transmission4 with its progress.
 */
package com.midevik.transmission.assistant.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.entity.TransmissionStatusModel;
import com.midevik.transmission.assistant.media.FileTransfer;
import com.midevik.transmission.assistant.media.FileUtils;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

public class TransmissionMediaAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public TransmissionMediaAdapter() {
        // A copy made on the main thread: the sender thread clears FileTransfer.mediaList when a batch ends.
        super(R.layout.item_transmission_media, new java.util.ArrayList<>(FileTransfer.mediaList));
    }

    @Override
    protected void convert(BaseViewHolder holder, MediaModel item) {
        // 设置图片
        QMUIRadiusImageView2 qiv2_item = holder.getView(R.id.qiv2_item);
        com.bumptech.glide.Glide.with(getContext())
                .load(item.getPath())
                .into(qiv2_item);
        // 设置ProgressBar
        ProgressBar pb_item = holder.getView(R.id.pb_item);
        // The bar's maximum is getSizeV cast to int, so status progress values are measured
        // against the item's size.
        pb_item.setMax((int) item.getSizeV());

        TextView tv_item1 = holder.getView(R.id.tv_item1); // 传输状态
        TextView tv_item2 = holder.getView(R.id.tv_item2); // 传输进度

        // Keys are adapter positions, which line up with FileTransfer.mediaList indexes because
        // the list was copied in order.
        TransmissionStatusModel transmissionStatusModel = FileTransfer.statusMap.get(getItemPosition(item));
        if (transmissionStatusModel != null) {
            // 根据传输类型展示内容
            switch (transmissionStatusModel.getType()) {
                case SUCCESS:
                    // 传输成功
                    tv_item1.setText(R.string.transmission3);
                    // Fills the bar regardless of the progress stored in the status and shows the
                    // full size text.
                    pb_item.setProgress(pb_item.getMax());
                    tv_item2.setText(item.getSize());
                    break;
                case SENDING:
                case PROGRESS:
                    // 传输进度
                    tv_item1.setText(R.string.transmission2);
                    pb_item.setProgress(transmissionStatusModel.getProgress());
                    tv_item2.setText(FileUtils.formatFileSize(transmissionStatusModel.getProgress()));
                    break;
                default:
                    tv_item1.setText(R.string.transmission4);
                    pb_item.setProgress(transmissionStatusModel.getProgress());
                    tv_item2.setText(FileUtils.formatFileSize(transmissionStatusModel.getProgress()));
            }
        } else {
            tv_item1.setText(R.string.transmission1);
            pb_item.setProgress(0);
            tv_item2.setText(R.string._0kb);
        }

        holder.setText(R.id.tv_item3, item.getSize());
        TextView tv_item4 = holder.getView(R.id.tv_item4); // 视频秒数
        // Items with another flag hide the view so that a recycled row does not keep a duration.
        if (item.getFlag() == 2) {
            tv_item4.setVisibility(View.VISIBLE);
            tv_item4.setText(item.getDuration());
        } else {
            tv_item4.setVisibility(View.GONE);
        }
    }
}
