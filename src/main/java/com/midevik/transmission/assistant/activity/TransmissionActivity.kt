/*
 * Sends a batch of images or videos to a remote host and shows each item's state in a list. start
 * packs mode, items and address into the intent. initData calls prepareTransmission, which copies
 * them into the shared FileTransfer state unless a non-empty list and a host are already there,
 * and only on a fresh load launches Sender on a new thread. Progress arrives as SendFileEvent on
 * the main thread and becomes item refreshes or a closing dialog. FileTransfer.notifySend is false
 * from initData until onDestroy.
 */
package com.midevik.transmission.assistant.activity

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.adapter.TransmissionMediaAdapter
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.entity.event.SendFileEvent
import com.midevik.transmission.assistant.entity.event.TransmissionType
import com.midevik.transmission.assistant.media.FileTransfer
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TransmissionActivity : BaseActivity() {
    companion object {
        /**
         * The three extra keys must match the ones prepareTransmission reads. Mode 1 gives the
         * image title and 2 the video title, and any other value makes the activity finish at
         * once.
         */
        fun start(context: Context, transmissionType: Int, mediaModels: ArrayList<MediaModel>, address: String) {
            context.startActivity<TransmissionActivity>("transmissionType" to transmissionType,
                    "transmissionData" to mediaModels, "transmissionAddress" to address)
        }
    }

    private lateinit var mediaAdapter: TransmissionMediaAdapter

    /**
     * One shared Runnable; each fresh load wraps it in a new Thread, so the sending runs off the
     * main thread.
     */
    private object Sender : Runnable {
        override fun run() {
            FileTransfer.sendFiles()
        }
    }

    // Returns 0 when the data was taken from the intent, 1 when the activity finishes on bad input,
    // 2 when data from an earlier start is still present.
    private fun prepareTransmission(): Int {
        // A non-empty list together with a host means an earlier load is still held, so the intent
        // is ignored, only the title is restored, and initData starts no new Sender.
        if (FileTransfer.mediaList.isNotEmpty() && !FileTransfer.remoteHost.isNullOrEmpty()) {
            when (FileTransfer.mode) {
                1 -> {
                    findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).setTitle("图片")
                }
                2 -> {
                    findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).setTitle("视频")
                }
            }
            return 2
        }
        val address = intent.getStringExtra("transmissionAddress")
        if (address.isNullOrEmpty()) {
            Toast.makeText(this, "传输错误！", Toast.LENGTH_SHORT).show()
            finish()
            return 1
        }
        FileTransfer.remoteHost = address
        // A missing extra falls back to the current FileTransfer.mode, so an absent type keeps the
        // previous mode.
        val type = intent.getIntExtra("transmissionType", FileTransfer.mode)
        FileTransfer.mode = type
        when (type) {
            1 -> {
                findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).setTitle("图片")
                val data = intent.getParcelableArrayListExtra<MediaModel>("transmissionData")
                if (data.isNullOrEmpty()) {
                    Toast.makeText(this, "图片错误！", Toast.LENGTH_SHORT).show()
                    finish()
                    return 1
                }
                // Clearing first leaves the list holding exactly this intent's items.
                FileTransfer.mediaList.clear()
                FileTransfer.mediaList.addAll(data)
            }
            2 -> {
                findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).setTitle("视频")
                val data = intent.getParcelableArrayListExtra<MediaModel>("transmissionData")
                if (data.isNullOrEmpty()) {
                    Toast.makeText(this, "视频错误！", Toast.LENGTH_SHORT).show()
                    finish()
                    return 1
                }
                FileTransfer.mediaList.clear()
                FileTransfer.mediaList.addAll(data)
            }
            else -> {
                finish()
                return 1
            }
        }
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_transmission
    }

    override fun initData() {
        registerEventBus()
        // Set false here and back to true in onDestroy.
        FileTransfer.notifySend = false
        findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // Change animations are turned off so the frequent notifyItemChanged calls from progress
        // events redraw rows in place instead of cross-fading.
        findViewById<RecyclerView>(ViewIds.A_RECYCLERVIEW).setLayoutManager(LinearLayoutManager(this))
        (findViewById<RecyclerView>(ViewIds.A_RECYCLERVIEW).getItemAnimator() as SimpleItemAnimator)
                .setSupportsChangeAnimations(false)
        // Must run before the mode switch below, since it may set FileTransfer.mode from the
        // intent.
        val res = prepareTransmission()
        when (FileTransfer.mode) {
            1 -> {
                mediaAdapter = TransmissionMediaAdapter()
                findViewById<RecyclerView>(ViewIds.A_RECYCLERVIEW).adapter = mediaAdapter
                // Only a result of 0 starts sending; 1 has already called finish, and 2 means the
                // earlier batch is still held in FileTransfer.
                if (res == 0) Thread(Sender).start()
            }
            2 -> {
                mediaAdapter = TransmissionMediaAdapter()
                findViewById<RecyclerView>(ViewIds.A_RECYCLERVIEW).adapter = mediaAdapter
                if (res == 0) Thread(Sender).start()
            }
        }
    }

    /**
     * Delivered on the main thread, so the adapter and views can be touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doSendFileEvent(event: SendFileEvent) {
        when (event.type) {
            TransmissionType.SENDING -> {
                mediaAdapter.notifyItemChanged(event.position)
                // SENDING also scrolls the list so the item now being sent is visible.
                findViewById<RecyclerView>(ViewIds.A_RECYCLERVIEW).scrollToPosition(event.position)
                return
            }
            TransmissionType.PROGRESS -> {
                mediaAdapter.notifyItemChanged(event.position)
                return
            }
            TransmissionType.SUCCESS -> {
                // A position of -1 marks the end of the whole batch and opens a dialog; any other
                // value is an item index whose row is refreshed.
                if (event.position == -1) {
                    val dialog = QMUIDialog.MessageDialogBuilder(this)
                    dialog.setMessage("发送完成！")
                    dialog.addAction("知道了", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog, index: Int) {
                            dialog.dismiss()
                            finish()
                        }
                    })
                    // Not cancelable, so only the button dismisses it and closes the screen.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                } else {
                    mediaAdapter.notifyItemChanged(event.position)
                }
                return
            }
            else -> {}
        }
        // Any type not handled above reaches here and follows the same -1 rule, with a failure
        // message asking the user to put both devices on one network.
        if (event.position == -1) {
            val dialog = QMUIDialog.MessageDialogBuilder(this)
            dialog.setMessage("发送失败！请检查两台设备是否在同一网络下！")
            dialog.addAction("知道了", object : QMUIDialogAction.ActionListener {
                override fun onClick(dialog: QMUIDialog, index: Int) {
                    dialog.dismiss()
                    finish()
                }
            })
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            mediaAdapter.notifyItemChanged(event.position)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restored on every destroy, including when prepareTransmission finished the activity
        // early.
        FileTransfer.notifySend = true
    }
}
