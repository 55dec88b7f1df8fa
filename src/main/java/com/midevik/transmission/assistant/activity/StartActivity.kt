/*
 * Entry screen that opens LauncherActivity once the privacy prompt allows it. Each outcome that
 * continues or declines finishes this screen.
 */
package com.midevik.transmission.assistant.activity

import com.midevik.transmission.assistant.R
import com.midevik.transmission.assistant.base.BaseActivity
import com.midevik.transmission.assistant.view.PrivacyDialog
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity(){
    override fun initData() {

        // If showPrivacy returns false, nothing is waited for and the launcher opens at once.
        // Otherwise the listener decides, and the negative choice closes without going on.
        if (!PrivacyDialog.showPrivacy(this,object : PrivacyDialog.OnClickBottomListener{
                override fun onNegtiveClick() {
                    finish()
                }

                override fun onPositiveClick() {
                    startActivity<LauncherActivity>()
                    finish()
                }
            }))
        {
            startActivity<LauncherActivity>()
            finish()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }
}
