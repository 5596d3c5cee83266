/*
 * Hosts the authentication screens. The companion builds intents that carry a login flag, an
 * account-deleted flag or a SharedUrl, and onCreate reads the flags on a fresh start to choose the
 * first fragments or dialog. The activity registers itself in App.activity, sets up a bottom panel
 * that starts hidden, shows a progress overlay on request and forwards picked images to a
 * photo-picker fragment. When openMainActivity runs, any pending SharedUrl goes to MainActivity.
 */
package com.ss.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.visible
import com.ss.App
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.MainActivity
import com.ss.activities.main.initBottomPanel
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Pref
import com.ss.common.extensions.getColorFromApp
import com.ss.common.share.url.SharedUrl
import com.ss.scenes.auth.LoginFragment
import com.ss.scenes.auth.PreviewAuthFragment
import com.ss.scenes.base.BaseAuthFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.profile.dialog.ProfileDialogsManager

class AuthActivity : PhotoPickerActivity() {

    companion object {
        private const val ARG_TO_LOGIN = "arg_is_to_login"
        private const val ARG_ACCOUNT_DELETED = "arg_is_account_deleted"
        private const val ARG_URL_ACTION = "arg_url_action"

        fun newIntent(context: Context, isToLogin: Boolean): Intent =
            Intent(context, AuthActivity::class.java).apply {
                // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes
                // activities above an existing instance of this one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(ARG_TO_LOGIN, isToLogin)
            }

        fun newIntentForDeletedAccount(context: Context): Intent =
            Intent(context, AuthActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(ARG_ACCOUNT_DELETED, true)
            }

        fun newIntent(context: Context, urlAction: SharedUrl): Intent =
            Intent(context, AuthActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(ARG_URL_ACTION, urlAction)
            }
    }

    override val supportsBottomPanel = true

    val progressLayout: View
        get() = findViewById(R.id.progressLayout)

    val content: View
        get() = findViewById(R.id.content)

    val isToLogin: Boolean
        get() = intent?.getBooleanExtra(ARG_TO_LOGIN, false) ?: false

    val isAccountDeleted: Boolean
        get() = intent?.getBooleanExtra(ARG_ACCOUNT_DELETED, false) ?: false

    /**
     * Null when the intent has no URL extra or the extra is not a SharedUrl.
     */
    val urlActon: SharedUrl?
        get() = intent?.getSerializableExtra(ARG_URL_ACTION) as? SharedUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragments and adding them again would duplicate them. PreviewAuthFragment
        // always goes first so that LoginFragment stacks on top of it, and isToLogin takes
        // precedence over isAccountDeleted.
        if (savedInstanceState == null) {
            gotoFragment(PreviewAuthFragment())
            if (isToLogin) {
                gotoFragment(LoginFragment())
            } else if (isAccountDeleted) {
                ProfileDialogsManager.showAccountDeletedDialog(supportFragmentManager)
            }
        }

        App.activity = this

        initBottomPanel()
        showOrHideBottomPanel(false)
    }

    override fun showOrHideProgress(isVisible: Boolean) {
        if (isVisible) {
            progressLayout.visibility = View.VISIBLE
        } else {
            progressLayout.visibility = View.GONE
        }
    }

    override fun openImage(data: Uri?) {
        // A null Uri is ignored, so neither the superclass nor the fragment sees it.
        data ?: return

        super.openImage(data)

        logd("ProfilePhoto","Activity openImage $data")
        val fragment = supportFragmentManager?.findFragmentById(R.id.content)
        when(fragment) {
            is PhotoPickerFragment -> {
                fragment.openImage(data)
                // The flag is reset only after a photo-picker fragment has received the image.
                Pref.loadFromTakePhoto = false
            }
        }

    }

    /**
     * The color goes onto the content background, not onto the status bar itself.
     */
    override fun changeStatusbarColor(colorRes: Int) {
        val color = getColorFromApp(colorRes)
        content.setBackgroundColor(color)
    }

    fun openMainActivity() {
        // Falls back to the plain MainActivity intent when no SharedUrl was passed in.
        val intent = urlActon?.let {
            MainActivity.newIntent(this, it)
        } ?: MainActivity.newIntent(this)

        startActivity(intent)
        // Finishing removes this activity, so back from MainActivity does not return to auth.
        finish()
    }

    override fun onBackPressed() {
        // First an open bottom panel is closed, then the foreground auth fragment may consume
        // back. Otherwise back proceeds only while the progress overlay is hidden, so back is
        // ignored during loading.
        when {
            isBottomPanelShown -> showOrHideBottomPanel(false, true)

            (foregroundFragment() as? BaseAuthFragment)?.onBack() == true -> return

            !progressLayout.visible -> super.onBackPressed()
        }
    }
}
