/*
 * Lets this device receive files by turning its Wi-Fi IPv4 address into a QR code for a sender to
 * scan. It then starts a background loop that calls FileTransfer.receive while
 * FileTransfer.receiving is true. Without a Wi-Fi address it shows a blocking dialog and never
 * starts the loop. Each ReceiveFileEvent swaps the waiting layout for a scrolling log and appends
 * its text, and FileTransfer.notifyReceive stays false from initData until onDestroy.
 */
package com.midevik.transmission.assistant.activity

import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.entity.event.ReceiveFileEvent
import com.midevik.transmission.assistant.media.FileTransfer
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("DEPRECATION")
class WaitingConnectionActivity : BaseActivity() {
    /**
     * Single shared Runnable that startListening runs on its own thread.
     */
    private object ServerLoop : Runnable {
        override fun run() {
            // Runs until receive() finds its server socket closed, so the thread keeps accepting
            // transfers after this screen closes.
            while (FileTransfer.receiving) FileTransfer.receive()
        }
    }

    private fun startListening() {
        // The receiving flag stops a second loop from starting when the screen is reopened. It is
        // set before the thread starts, so the loop condition is already true on entry.
        if (FileTransfer.receiving) return
        FileTransfer.receiving = true
        Thread(ServerLoop).start()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_waiting_connection
    }

    override fun initData() {
        registerEventBus()
        FileTransfer.notifyReceive = false
        findViewById<QMUITopBarLayout>(ViewIds.A_TOP_VIEW).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        val wifiManager = getSystemService(WifiManager::class.java)
        // ipAddress holds the first octet in its lowest byte, so the bytes are read from low to
        // high; for example 0x0101A8C0 gives 192.168.1.1.
        val i = wifiManager.connectionInfo.ipAddress
        val ipAddress = ("${i and 0xFF}.${(i shr 8) and 0xFF}.${(i shr 16) and 0xFF}.${(i shr 24) and 0xFF}" )
        println("WaitingConnection: $ipAddress")
        // The QR code carries only the dotted address text.
        findViewById<ImageView>(ViewIds.A_IMAGEVIEW1).setImageBitmap(com.king.zxing.util.CodeUtils.createQRCode(ipAddress, 800, ContextCompat.
        getColor(this, R.color.colorPrimary)))
        if ("0.0.0.0" == ipAddress) {
            val dialog = QMUIDialog.MessageDialogBuilder(this)
            dialog.setMessage("请连接发送设备热点或在同一无线网络下，否则无法传输！")
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.addAction("确定", object : QMUIDialogAction.ActionListener {
                override fun onClick(dialog: QMUIDialog, index: Int) {
                    dialog.dismiss()
                    finish()
                }
            })
            dialog.show()
            return
        }
        startListening()
        // When FileTransfer.status is 1, the log collected so far in FileTransfer.log is shown
        // instead of the waiting layout, so reopening the screen keeps earlier output.
        if (FileTransfer.status == 1) {
            if (findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).visibility != View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.A_LINEARLAYOUT).visibility = View.GONE
                findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.A_TEXTVIEW).text = FileTransfer.log
                // Posted so the scroll runs after the new text has been laid out; scrolling at
                // once could stop short of the end.
                findViewById<TextView>(ViewIds.A_TEXTVIEW).post(object : Runnable {
                    override fun run() {
                        findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).fullScroll(View.FOCUS_DOWN)
                    }
                })
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doReceiveFileEvent(event: ReceiveFileEvent) {
        // The first event hides the waiting layout and clears the text; later events only append.
        if (findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).visibility != View.VISIBLE) {
            findViewById<LinearLayout>(ViewIds.A_LINEARLAYOUT).visibility = View.GONE
            findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.A_TEXTVIEW).text = ""
        }
        findViewById<TextView>(ViewIds.A_TEXTVIEW).append(event.info)
        findViewById<TextView>(ViewIds.A_TEXTVIEW).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(ViewIds.A_SCROLLVIEW).fullScroll(View.FOCUS_DOWN)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set back to true on destroy, pairing with the false set in initData, while the receive
        // loop may keep running.
        FileTransfer.notifyReceive = true
    }
}
