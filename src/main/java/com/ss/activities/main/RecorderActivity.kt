/*
 * Hosts the recording screen. The companion factories build a launch intent that carries either a
 * song or a recording, and refuse gold content to non-premium users. onCreate reads that extra
 * back to pick the first RecorderFragment. While the activity lives it runs
 * HeadsetMonitoringService and a screen-lock receiver, and both are released in onDestroy. Each
 * foreground BaseMainFragment supplies its toolbar, title and background color through
 * initCustomViews, while permission results and picked images are forwarded to the foreground
 * fragment when it implements the matching type.
 */
package com.ss.activities.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.common.Pref
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PermissionGrantedListener
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.recorder.RecorderFragment
import com.ss.scenes.recorder.manager.service.HeadsetMonitoringService

class RecorderActivity : PhotoPickerActivity() {

    /**
     * Reports bottom-panel support, yet prepareBottomPanel still hides the panel for each
     * BaseMainFragment.
     */
    override val supportsBottomPanel: Boolean
        get() = true

    /**
     * Looked up on every access, so it is null before setContentView runs or when the layout lacks
     * the id.
     */
    val selectedApiLevel: TextView?
        get() {
            return findViewById(R.id.selectedApiLevel)
        }

    val toolbarContainer: ViewGroup?
        get() {
            return findViewById(R.id.toolbarContainer)
        }

    val mainContentContainer: ViewGroup?
        get() {
            return findViewById(R.id.mainContentContainer)
        }

    val activityProgress: View?
        get() {
            return findViewById(R.id.activityProgress)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme runs before setContentView, so the chosen night or day theme applies to the
        // inflated layout.
        if (Pref.isNightModeEnabled) {
            setTheme(R.style.AppThemeNight)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_recorder)

        selectedApiLevel?.text = ""

        initBottomPanel()
        // A fresh launch builds the fragment from the intent extras. After recreation, only the
        // foreground fragment's toolbar and bottom panel are set up again.
        if (savedInstanceState == null) {
            val fragment = getRecorderFragment()
            gotoFragment(fragment)
        } else {
            foregroundFragment()?.let {
                initCustomViews(it)
            }
        }

        // A failure to start the service is printed and ignored, so the screen still opens.
        try {
            startService(Intent(this, HeadsetMonitoringService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        registerScreenLockReceiver()
    }

    private fun getRecorderFragment(): BaseFragment? {
        // The song is checked first, so it wins when both extras are present. When neither extra
        // has the expected type, the result is null.
        val songArg = intent.getSerializableExtra(ARG_SONG)
        val song = if (songArg is SongResponse) songArg else null

        val recArg = intent.getSerializableExtra(ARG_RECORDING)
        val recording = if (recArg is RecordingResponse) recArg else null

        return when {
            song != null -> RecorderFragment.newInstance(song)
            recording != null -> RecorderFragment.newInstanceForRecording(recording)
            else -> null
        }
    }

    override fun onDestroy() {
        // Undoes the service start and receiver registration done in onCreate.
        stopService(Intent(this, HeadsetMonitoringService::class.java))
        unregisterScreenLockReceiver()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The fragment gets neither the request code nor the grant results, so it has to recheck
        // permission state itself.
        val fragment = foregroundFragment()
        (fragment as? PermissionGrantedListener)?.onPermissionResult()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun openImage(data: Uri?) {
        // A null uri reaches neither the base class nor the fragment.
        if (data == null) return
        super.openImage(data)
        logd("ProfilePhoto", "Activity openImage $data")
        foregroundFragment()?.let {
            logd("ProfilePhoto", "Found foregroundFragment")
            if (it is PhotoPickerFragment) {
                logd("ProfilePhoto", "Found PhotoPickerFragment")
                it.openImage(data)
            }
        }
    }

    override fun initCustomViews(fragment: Fragment) {
        // When the layout has no toolbar container, neither the toolbar nor the bottom panel is
        // prepared.
        if (toolbarContainer == null) return

        if (fragment is BaseMainFragment) {
            prepareFragmentToolbar(fragment)
            prepareBottomPanel(fragment)
        }
    }

    private fun prepareFragmentToolbar(fragment: BaseMainFragment) {
        val container = this.toolbarContainer ?: return
        // Clears the previous fragment's toolbar so that toolbars do not pile up on each
        // navigation.
        container.removeAllViews()

        val toolbar = fragment.inflateToolbar(container)
        val color = ContextCompat.getColor(this, fragment.getToolbarColor())
        mainContentContainer?.setBackgroundColor(color)
        container.showOrHide(toolbar)

        val toolbarTitleRes = fragment.getToolbarTitleRes()
        val toolbarTitle = fragment.getToolbarTitle()
        container.findViewById<TextView>(R.id.toolbar_title)?.also {
            // A text title beats a resource title. With neither, the title is cleared so the
            // previous fragment's title does not linger.
            when {
                toolbarTitle != null -> it.text = toolbarTitle
                toolbarTitleRes != null -> it.setText(toolbarTitleRes)
                else -> it.text = null
            }
        }

        // Bound again after every inflation, because each toolbar brings a new back view.
        initMenuToolbarListener()
    }

    private fun initMenuToolbarListener() {
        findViewById<View>(R.id.toolbar_back)?.onClick {
            onBackPressed()
        }
    }

    private fun prepareBottomPanel(fragment: BaseMainFragment) {
        // Hides the panel for every BaseMainFragment; the fragment argument does not affect the
        // result.
        showOrHideBottomPanel(false)
    }

    override fun changeStatusbarColor(colorRes: Int) {
        val color = ContextCompat.getColor(this, colorRes)
        mainContentContainer?.setBackgroundColor(color)
    }

    override fun showOrHideProgress(isVisible: Boolean) {
        activityProgress?.showOrHide(isVisible)
    }

    override fun onBackPressed() {
        // Back is consumed in order: an open bottom panel closes first, then the fragment may
        // handle it, then the back stack pops. Only when nothing pops does the activity finish.
        if (isBottomPanelShown) {
            showOrHideBottomPanel(false, true)
            return
        }
        val fragment = foregroundFragment()
        if (fragment is BaseMainFragment) {
            val handled = fragment.onBack()
            if (handled) return
        }
        val isPopped = popBackStack(0, true)
        if (!isPopped) {
            finish()
        }
    }

    override fun forceBackPressed(count: Int) {
        logd("forceBackPressed", "backStackEntryCount " + supportFragmentManager.backStackEntryCount)
        // With 3 back-stack entries and count 1, popBackStack(1) runs. With 1 entry and count 1,
        // the activity finishes.
        if (supportFragmentManager.backStackEntryCount > count) {
            popBackStack(count)
        } else {
            finish()
        }
    }

    companion object {

        private const val ARG_SONG = "activity_arg_song"

        private const val ARG_RECORDING = "activity_arg_recording"

        @Suppress("unused")
        private const val RESULT_ARG_DATA = "activity_arg_data"

        private fun newIntent(context: Context): Intent {
            val intent = Intent(context, RecorderActivity::class.java)
            // CLEAR_TOP with NEW_TASK lets a non-activity context launch this screen while
            // clearing activities above an existing instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }

        fun newInstance(context: Context, song: SongResponse): Intent? {
            // A null gold flag counts as not gold. Pref.user must be set, because the non-null
            // assertion throws otherwise.
            if (song.gold == true && !Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(
                    PaymentDialogsManager.GoldErrorType.RECORD_SONG,
                    App.activity.supportFragmentManager
                )
                // Callers get null instead of an intent, and the payment dialog is shown on
                // App.activity.
                return null
            }
            val intent = newIntent(context)
            val bundle = Bundle(1)
            bundle.putSerializable(ARG_SONG, song)
            intent.putExtras(bundle)
            // Glide's memory cache is cleared on every successful intent build.
            Glide.get(App.context).clearMemory()
            return intent
        }

        fun newInstanceForRecording(context: Context, recording: RecordingResponse): Intent? {
            // The gold flag comes from the recording's song, so a recording without a song is
            // never blocked.
            if (recording.song?.gold == true && !Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(
                    PaymentDialogsManager.GoldErrorType.RECORD_RECORDING,
                    App.activity.supportFragmentManager
                )
                return null
            }
            val intent = newIntent(context)
            val bundle = Bundle(1)
            bundle.putSerializable(ARG_RECORDING, recording)
            intent.putExtras(bundle)
            Glide.get(App.context).clearMemory()
            return intent
        }

    }

}
