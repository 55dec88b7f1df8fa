/*
 * Shows a feedback screen where back closes it and submit shows a thank-you toast and then closes
 * it.
 */
package com.midevik.transmission.assistant.activity

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class FeedbackActivity : BaseActivity() {

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topbar)!!.setTitle("给点意见")
        findViewById<QMUITopBarLayout>(ViewIds.topbar)!!.addLeftBackImageButton().setOnClickListener { v: View? -> finish() }


        // The submit handler shows a toast and finishes; nothing else is done with the screen's
        // contents.
        findViewById<TextView>(ViewIds.tv_submit)!!.setOnClickListener { v: View? -> Toast.makeText(this@FeedbackActivity, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish() }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }
}
