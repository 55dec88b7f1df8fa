/*
 * Sets up the home screen's four buttons in lazyLoad. Send and receive open different screens
 * depending on the shared FileTransfer state, so that a pending send blocks receiving and the
 * reverse. The two compress buttons open a media picker, and the chosen items go to the picture or
 * video compression activity. getLayoutId returns the fragment_home layout.
 */
package com.midevik.transmission.assistant.fragment

import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.activity.CompressPicActivity
import com.midevik.transmission.assistant.activity.CompressVidActivity
import com.midevik.transmission.assistant.activity.SendMiddleActivity
import com.midevik.transmission.assistant.activity.TransmissionActivity
import com.midevik.transmission.assistant.activity.WaitingConnectionActivity
import com.midevik.transmission.assistant.base.BaseFragment
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.media.FileTransfer
import com.midevik.transmission.assistant.media.MediaPickerHelper
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import android.widget.Toast
import org.jetbrains.anko.support.v4.startActivity

/**
 *  @Description: 首页
 */
class HomeFragment : BaseFragment() {

    override fun lazyLoad() {
        //发送
        view!!.findViewById<QMUIAlphaTextView>(ViewIds.sendButton).setOnClickListener {
            // A send counts as pending only when mediaList and remoteHost are both non-null and
            // non-empty. If either is missing, a new send starts in SendMiddleActivity, unless
            // FileTransfer.status is 1; then a toast is shown and nothing opens.
            if (null == FileTransfer.mediaList || FileTransfer.mediaList!!.isEmpty() || null == FileTransfer.remoteHost || FileTransfer.remoteHost!!.isEmpty()) {
                if (FileTransfer.status == 1) {
                    Toast.makeText(context, "正在接收中，请稍后...", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                startActivity<SendMiddleActivity>()
            } else {
                // Both fields are set, so the existing transfer screen is reopened instead of a
                // second send being started.
                startActivity<TransmissionActivity>()
            }
        }

        //接收
        view!!.findViewById<QMUIAlphaTextView>(ViewIds.receiveButton).setOnClickListener {
            // Same test as the send button, inverted: while a send is pending, receiving is
            // refused with a toast.
            if (null != FileTransfer.mediaList && FileTransfer.mediaList!!.isNotEmpty() && null != FileTransfer.remoteHost && FileTransfer.remoteHost!!.isNotEmpty()) {
                Toast.makeText(context, "正在发送中，请稍后...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity<WaitingConnectionActivity>()
        }

        //压缩照片
        view!!.findViewById<QMUIAlphaImageButton>(ViewIds.compressPicButton).setOnClickListener {
            // The picker hands back its result later through onResult, and the selected MediaModel
            // list goes straight to CompressPicActivity.
            MediaPickerHelper.selectImageFragment(this, 50, object : MediaPickerHelper.ResultCallback {
                override fun onResult(mediaModels: ArrayList<MediaModel>) {
                    CompressPicActivity.start(context, mediaModels)
                }
            })
        }

        //压缩视频
        view!!.findViewById<QMUIAlphaImageButton>(ViewIds.compressVidButton).setOnClickListener {
            // Same flow as the picture button, but for videos, with the result going to
            // CompressVidActivity.
            MediaPickerHelper.selectVideoFragment(this, 20, 1, object : MediaPickerHelper.ResultCallback {
                override fun onResult(mediaModels: ArrayList<MediaModel>) {
                    CompressVidActivity.start(context, mediaModels)
                }
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

}
