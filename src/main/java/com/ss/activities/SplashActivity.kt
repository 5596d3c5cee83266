/*
 * Chooses where the app goes at launch while the logo animates in. A restored instance goes
 * through loadApp. Notification actions or a shared URL go straight to MainActivity. Otherwise a
 * deep-link lookup runs, and if it finds nothing, loadApp does the version check and then
 * navigate() picks MainActivity or AuthActivity. Every Rx call is added to one
 * CompositeSubscription, which onDestroy clears.
 */
package com.ss.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayed
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UrlLevel
import com.ss.common.extensions.animateAppear
import com.ss.common.share.url.SharedUrl
import com.ss.common.share.url.SharedUrlsManager
import com.ss.common.utils.NotificationAction
import com.ss.common.utils.NotificationsUtils
import rx.subscriptions.CompositeSubscription

class SplashActivity : BaseActivity() {

    /**
     * Set in onCreate; the navigate() delays subtract the time elapsed since then, so the splash
     * lasts at least SPLASH_DELAY.
     */
    private var startTime: Long = 0

    private val subscriptions = CompositeSubscription()

    /**
     * Looked up on every access rather than cached; SplashLoadAppStage uses them too.
     */
    val backendStageLayout: View get() = findViewById(R.id.backendStageLayout)
    val logoLayout: View get() = findViewById(R.id.logoLayout)
    val backendStageDoneButton: View get() = findViewById(R.id.backendStageDoneButton)
    val apiStageView: Spinner get() = findViewById(R.id.apiStageView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        checkIntent()
        backendStageLayout.visibility = View.GONE
        logoLayout.animateAppear(Constants.SPLASH_DELAY * 2 / 3)

        startTime = System.currentTimeMillis()

        val actions = NotificationsUtils.parseInitBundle(intent?.extras) ?: emptyList()
        val urlAction = SharedUrlsManager.parseInitBundle(intent)

        // Branch order matters: a restored state wins over intent data. The notification and URL
        // branches reuse the last chosen API level, falling back to Prod.
        when {
            savedInstanceState != null -> loadApp()
            actions.isNotEmpty() -> {
                BackendManager.init(Pref.lastUsedApiModel ?: UrlLevel.Prod)
                navigate(actions)
            }
            urlAction != null -> {
                BackendManager.init(Pref.lastUsedApiModel ?: UrlLevel.Prod)
                navigate(urlAction)
            }
            else -> {
                // The deep-link check reports through a callback, so loadApp runs only after it
                // finds no link.
                checkDeepLink { loadApp() }
            }
        }
    }

    override fun onDestroy() {
        // Unsubscribes pending calls so their callbacks cannot start activities after this one is
        // destroyed.
        subscriptions.clear()
        super.onDestroy()
    }

    /**
     * Always uses Prod, ignoring Pref.lastUsedApiModel, unlike the intent-driven branches.
     */
    private fun loadApp() {
        BackendManager.init(UrlLevel.Prod)
        checkAppVersion()
    }

    private fun checkDeepLink(action: () -> Unit) {
        SharedUrlsManager.parseInitBundleForDeepLinks(this, intent) { urlAction ->
            if (urlAction != null) {
                BackendManager.init(Pref.lastUsedApiModel ?: UrlLevel.Prod)
                navigate(urlAction)
            } else {
                action()
            }
        }
    }

    /**
     * Only logs each extra's key, value and class; it changes no state.
     */
    private fun checkIntent() {
        val bundle = intent.extras
        if (bundle != null) {
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                logd(
                    "PushNotifications",
                    "Extras: $key ${value?.toString()} ${value?.javaClass?.name}"
                )
            }
        }
    }

    /**
     * On success the response replaces Pref.user before action runs. On failure with a cached
     * user, action still runs on the stale user. Without one, fallBackAction runs, or AuthActivity
     * opens if none was given.
     */
    private fun refreshUserInfo(fallBackAction: (() -> Unit)? = null, action: () -> Unit) {
        subscriptions.add(BackendManager.getUserInfo()
            .subscribe({ response ->
                Pref.user = response
                action()
            }, { e ->
                e.printStackTrace()
                if (Pref.user == null)
                    if (fallBackAction != null) fallBackAction()
                    else gotoActivity<AuthActivity>()
                else action()
            }))
    }

    /**
     * Each delay tops the splash up to SPLASH_DELAY. For example, with 2000 ms and 500 ms elapsed
     * it waits 1500 ms; with 2500 ms elapsed the result is clamped to 0. In the remembered branch,
     * time spent fetching user info counts as elapsed.
     */
    private fun navigate() {
        logd("AuthActivity", "Pref.remember ${Pref.remember}")
        if (Pref.remember) {
            refreshUserInfo(action = {
                val delay = Constants.SPLASH_DELAY - (System.currentTimeMillis() - startTime)
                runDelayed(Math.max(0L, delay)) {
                    gotoActivity<MainActivity>()
                }
            })
        } else {
            val delay = Constants.SPLASH_DELAY - (System.currentTimeMillis() - startTime)
            runDelayed(Math.max(0L, delay)) {
                gotoActivity<AuthActivity>()
            }
        }
    }

    /**
     * A cached user skips the refresh. If the refresh fails with no cached user, the default
     * fallback opens AuthActivity and the actions are dropped.
     */
    private fun navigate(actions: List<NotificationAction>) {
        val action = {
            startActivity(MainActivity.newIntent(this, actions))
            finish()
        }
        if (Pref.user == null) {
            refreshUserInfo(action = action)
        } else action()
    }

    /**
     * Unlike the notification path, a failed refresh passes the URL on to AuthActivity.
     */
    private fun navigate(urlAction: SharedUrl) {
        val action = {
            startActivity(MainActivity.newIntent(this, urlAction))
            finish()
        }
        if (Pref.user == null) {
            refreshUserInfo(fallBackAction = {
                startActivity(AuthActivity.newIntent(this, urlAction))
                finish()
            }, action = action)
        } else action()
    }

    /**
     * Internal so SplashLoadAppStage can rerun it after switching level. A null result or success
     * == true proceeds. An error that has a message also proceeds, while an error with no message
     * shows the dialog.
     */
    internal fun checkAppVersion() {
        val appVersion = getString(R.string.server_app_version)
        subscriptions.add(BackendManager.checkAppVersion(appVersion)
            .subscribe({ result ->
                if (result == null || result.success == true) {
                    logd("checkAppVersion", "Result is actually true")
                    navigate()
                } else {
                    logd("checkAppVersion", "Result is actually false")
                    finishFailedSplashLoading()
                }
            }, { throwable: Throwable ->
                val message = throwable.message
                if (message == null || message.isEmpty()) {
                    throwable.printStackTrace()
                    logd("checkAppVersion", "There is no error message")
                    finishFailedSplashLoading()
                } else {
                    logd("checkAppVersion", "custom error ${throwable.message}")
                    navigate()
                }
            }))
    }

    private fun finishFailedSplashLoading() {
        // Posted to the UI thread before the dialog is built.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(R.string.wrong_app_version_title)
                .setMessage(R.string.wrong_app_version_message)
                .setPositiveButton(R.string.dialog_button_positive) { dialog, _ ->
                    dialog.dismiss()
                    // Confirming or cancelling both continue to navigate(), so the dialog never
                    // blocks startup.
                    navigate()
                }
                .setOnCancelListener {
                    navigate()
                }
                .show()
        }
    }

    /**
     * Reified so T::class.java is available; the splash finishes itself, so it stays out of the
     * back stack.
     */
    private inline fun <reified T : BaseActivity> gotoActivity() {
        val intent = Intent(this, T::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * Copies each payload pair into the extras, where onCreate's parsers read them.
         */
        fun newIntent(context: Context, dataPayload: Map<String, String>): Intent {
            val intent = Intent(context, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            for ((key, value) in dataPayload)
                intent.putExtra(key, value)

            return intent
        }

        fun newIntent(context: Context): Intent {
            return Intent(context, SplashActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
