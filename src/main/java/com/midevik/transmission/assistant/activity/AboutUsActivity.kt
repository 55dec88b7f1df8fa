/*
 * Fills the about screen when the base activity calls initData: a top bar with a Chinese title and
 * a back button that finishes the activity, the app name from resources, and the version name read
 * from the installed package info.
 */
package com.midevik.transmission.assistant.activity

import android.widget.TextView
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class AboutUsActivity : BaseActivity() {

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("关于我们")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<TextView>(ViewIds.tv_app_name).setText(R.string.app_name)
        findViewById<TextView>(ViewIds.tv_version).text =
            "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }
}
