/*
 * Scans a QR code with the camera and returns its text to the caller only when it is a dotted IPv4
 * address. Setup asks for camera permission first. A grant starts the DefaultCameraScan preview. A
 * denial shows a dialog that either closes the screen or opens permission settings, and the
 * turnSystemPermissionBack hook checks the permission again. Each decoded text goes to
 * handleScanResult.
 */
package com.midevik.transmission.assistant.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.camera.view.PreviewView
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.google.zxing.Result
import com.king.zxing.CameraScan
import com.king.zxing.DefaultCameraScan
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import vendor.permission.request.PermissionCallback
import vendor.permission.request.PermissionRequest

class ScanActivity: BaseActivity() {
    /**
     * Stays null until the camera permission is granted and startScanning creates it.
     */
    private var captureHelper: CameraScan? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_scan
    }

    override fun isImmersive(): Boolean {
        return false
    }

    override fun initData() {
        // Back finishes without calling setResult, so the caller gets RESULT_CANCELED and does
        // nothing with it.
        val back = findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftImageButton(R.mipmap.icon_back_white, R.id.top_bar_left_image)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


        val permissionHelper = PermissionRequest.with(this)
        permissionHelper.permission(Manifest.permission.CAMERA)
        permissionHelper.request(object : PermissionCallback {
            override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                startScanning()
            }

            override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                super.onDenied(permissions, never)
                showPermissionDeniedDialog()
            }
        })
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        // Reads the current permission state rather than the earlier request result. A grant made
        // in settings then starts scanning, and a refusal brings the dialog back.
        if (PermissionRequest.isGranted(this, Manifest.permission.CAMERA)) {
            startScanning()
        } else {
            showPermissionDeniedDialog()
        }
    }

    private fun startScanning() {
        captureHelper = DefaultCameraScan(this, findViewById<PreviewView>(ViewIds.previewView))
        captureHelper?.setOnScanResultCallback(object : CameraScan.OnScanResultCallback {
            override fun onScanResultCallback(result: Result): Boolean {
                handleScanResult(result.text)
                return false
            }
        })
        captureHelper?.startCamera()
    }

    private fun showPermissionDeniedDialog() {
        val builder = QMUIDialog.MessageDialogBuilder(context)
        builder.setMessage("未授予相机权限，无法进行扫描！")
        builder.addAction("取消", object : QMUIDialogAction.ActionListener {
            override fun onClick(
                dialog: QMUIDialog?,
                index: Int
            ) {
                dialog!!.dismiss()
                finish()
            }
        })
        builder.addAction("去授权", object : QMUIDialogAction.ActionListener {
            override fun onClick(
                dialog: QMUIDialog?,
                index: Int
            ) {
                dialog!!.dismiss()
                PermissionRequest.openPermissionSettings(activity, Manifest.permission.CAMERA)
            }
        })
        // The dialog can close only through its two actions, so the screen is never left without a
        // camera and without a prompt.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        builder.show()
    }

    private fun handleScanResult(result: String) {
        println("result=$result")
        val pattern =
            Regex("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)")
        if (pattern.matches(result)) {
            val intent = Intent().apply {
                // SendMiddleActivity reads the address back under this "ipAddress" key.
                putExtra("ipAddress",result)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // Only a toast is shown; the screen stays open for another attempt.
            Toast.makeText(this,"未识别的设备！",Toast.LENGTH_SHORT).show()
        }
    }

}
