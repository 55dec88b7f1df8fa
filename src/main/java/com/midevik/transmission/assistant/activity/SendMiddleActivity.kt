/*
 * Lets the user pick images or videos, gets the receiving device's address from ScanActivity, and
 * passes the media type, the chosen media and the address to TransmissionActivity. A third button
 * opens the contacts picker. On setup it checks through reflection whether the hotspot is on and,
 * if it is off, offers the system tether settings. The scan and the settings trip share one
 * launcher, so whichever code last assigned resultCallback decides how the returned result is
 * handled.
 */
package com.midevik.transmission.assistant.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.media.MediaPickerHelper
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import org.jetbrains.anko.startActivity
import java.lang.reflect.Method
import java.util.ArrayList

class SendMiddleActivity : BaseActivity() {
    private lateinit var wifiManager: WifiManager
    // Launchers must be registered before the activity is STARTED: one launcher, handing each
    // result to the callback of the screen it last opened.
    private var resultCallback: ActivityResultCallback<ActivityResult>? = null
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        resultCallback?.onActivityResult(it)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_send_middle
    }

    override fun initData() {
        val back = findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton()
        back.setOnClickListener {
            finish()
        }

        findViewById<QMUIAlphaImageButton>(ViewIds.sendImageButton).apply {
            setOnClickListener {
                // Images are sent as type 1 and videos as type 2 when sendToScannedDevice passes
                // them on to TransmissionActivity.
                MediaPickerHelper.selectImage(this@SendMiddleActivity, 50,object : MediaPickerHelper.ResultCallback{
                    override fun onResult(list: ArrayList<MediaModel>) {
                        sendToScannedDevice(1,list)
                    }
                })
            }
        }

        findViewById<QMUIAlphaImageButton>(ViewIds.sendVideoButton).apply {

            setOnClickListener {
                MediaPickerHelper.selectVideo(this@SendMiddleActivity, 20,1, object : MediaPickerHelper.ResultCallback{
                    override fun onResult(list: ArrayList<MediaModel>) {
                        sendToScannedDevice(2,list)
                    }
                })
            }

        }


        findViewById<QMUIAlphaImageButton>(ViewIds.sendContactsButton).apply {

            setOnClickListener {
               startActivity<PickerContactsActivity>()
            }

        }

        // Must be assigned before checkHotspotState, which reads this lateinit property for its
        // reflective calls.
        wifiManager = getSystemService(WifiManager::class.java)

        checkHotspotState()
    }

    private fun checkHotspotState() {
        // isWifiApEnabled is hidden API, so it is called by reflection
        val method: Method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
        method.isAccessible = true
        // Declared var because the settings callback below overwrites it with a fresh reading.
        // That callback reuses the same Method for its second call.
        var isApOpen = method.invoke(wifiManager) as Boolean

        if (isApOpen) {
            println("isApOpen")
        } else {
            println("isApClose")
            val builder = QMUIDialog.MessageDialogBuilder(this)
                .setMessage("未开启热点，建议开启热点传输，以免产生不必要的流量费用！")
                .addAction("取消", CancelDismissListener)
                .addAction("去开热点",object : QMUIDialogAction.ActionListener{
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        dialog!!.dismiss()
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)

                        // Opens the system settings tether screen by its explicit package and
                        // class name.
                        val cn = ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings\$TetherSettingsActivity")
                        intent.component = cn
                        // Set just before launching, so the shared launcher sends the return here.
                        // The result code is ignored; only the fresh hotspot state counts. The
                        // follow-up dialog appears only if the hotspot is now on, and nothing
                        // happens if it is still off.
                        resultCallback = object : ActivityResultCallback<ActivityResult>{
                            override fun onActivityResult(result: ActivityResult?) {
                                isApOpen = method.invoke(wifiManager) as Boolean
                                if (isApOpen) {
                                    showHotspotEnabledDialog()
                                }
                            }

                        }
                        launcher.launch(intent)
                    }
                })

            builder.show()
        }
    }

    private fun showHotspotEnabledDialog() {
        val builder = QMUIDialog.MessageDialogBuilder(this)
            .setMessage("热点已开启，建议关闭移动数据，以免产生不必要的流量费用！")
            .addAction("知道了", AcknowledgeDismissListener)

        builder.show()
    }

    /**
     * Stateless singletons that only dismiss their dialog, so one instance serves every dialog
     * that uses it.
     */
    private object CancelDismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog?, index: Int) {
            dialog!!.dismiss()
        }
    }

    private object AcknowledgeDismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog?, index: Int) {
            dialog!!.dismiss()
        }
    }

    private fun sendToScannedDevice(type: Int,mediaList : ArrayList<MediaModel>) {
        // Replaces any earlier callback, including the hotspot one, so the next launcher result is
        // treated as a scan. It goes on only for RESULT_OK with a non-empty "ipAddress" extra. A
        // back press in ScanActivity keeps this screen open and drops the chosen media.
        resultCallback = object : ActivityResultCallback<ActivityResult> {
                override fun onActivityResult(result: ActivityResult?) {
                    if (result!!.resultCode == Activity.RESULT_OK) {
                        val intent = result.data
                        intent?.let {
                            val ipAddress = it.getStringExtra("ipAddress")
                            if (!ipAddress.isNullOrEmpty()) {
                               TransmissionActivity.start(this@SendMiddleActivity,type,mediaList,ipAddress)
                                // Finishing takes this screen off the back stack, so back from the
                                // transfer screen does not return here.
                                finish()
                            }
                        }
                    }
                }

            }
        launcher.launch(Intent(this, ScanActivity::class.java))
    }

}
