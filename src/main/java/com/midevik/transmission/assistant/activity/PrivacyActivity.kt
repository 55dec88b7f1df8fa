/*
 * Shows one of three bundled HTML documents in a WebView, chosen by the integer "type" extra that
 * start supplies. After each page finishes loading, it calls three page functions, setCompany,
 * textModify and setQQ. These fill in the company name, the app name and a contact email, and
 * their return values go to empty callbacks that discard them.
 */
package com.midevik.transmission.assistant.activity

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.ViewIds
import com.midevik.transmission.assistant.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // get type
        val type = intent.getIntExtra("type", 0)

        val webSettings = findViewById<WebView>(ViewIds.webView).settings
        // JavaScript must be enabled for the evaluateJavascript calls in onPageFinished to run.
        webSettings.javaScriptEnabled = true // 设置JavaScript可用
        findViewById<WebView>(ViewIds.webView).webViewClient = object : WebViewClient() {
            // This runs after every page load in this WebView, so the three calls repeat on any
            // navigation.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The string resource is inserted as a single-quoted JavaScript string argument.
                findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                    "setCompany('" + getString(R.string.companyname) + "')",
                    CompanyScriptCallback
                )
                findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                    "textModify('" + getString(R.string.app_name) + "')",
                    AppNameScriptCallback
                )
                findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                    "setQQ('support@mail.example')",
                    QqScriptCallback
                )
            }
        }
        // 0 selects the privacy policy and 2 the purchase notes. Any other value, including 1,
        // selects the user agreement.
        when (type) {
            // 0--privacy policy
            0 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("隐私政策")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/privacy_policy.html");
            }
            // 2--buy note
            2 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("购买须知")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/vip.html");
            }
            // else--user agreement
            else -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("用户协议")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/user_agreement.html");
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, type: Int) {
            // A null context makes start return without launching anything.
            if (context == null) {
                return
            }
            // Anko puts type as an Int extra under "type", which initData reads back with
            // getIntExtra.
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }

    /**
     * The script results are not used; this callback and the two below it discard whatever the
     * page returns.
     */
    private object CompanyScriptCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {}
    }

    private object AppNameScriptCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {}
    }

    private object QqScriptCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {}
    }
}
