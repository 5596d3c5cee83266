/*
 * Receives deep-link intents and logs every extra with its key, value and class name. It then
 * re-targets the same intent at SplashActivity and finishes, so the splash screen gets the
 * original data and extras.
 */
package com.ss.activities

import android.content.Intent
import android.os.Bundle
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.base.BaseActivity

class DeepLinkActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_link)

        checkIntent()

        //open SplashActivity
        intent.setClass(this, SplashActivity::class.java)
        // These flags replace whatever flags the incoming intent carried.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun checkIntent() {
        intent.extras?.let { bundle ->
            bundle.keySet().forEach {
                val value = bundle.get(it)
                logd(tag = "PushNotifications", message = "DeepLinkExtras: $it ${value?.toString()} ${value?.javaClass?.name}")
            }
        }
    }
}
