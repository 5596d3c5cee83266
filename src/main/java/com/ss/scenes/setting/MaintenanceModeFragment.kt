/*
 * Shows a maintenance screen with a randomly picked title and image plus a tappable status link,
 * and polls the backend until it answers. initContents fills the views once; onResume starts a
 * Timer that calls pingBackend after 5 seconds and then every 15 seconds, and onPause cancels it,
 * so polling runs only while the screen is resumed. When BackendManager.check() succeeds, the
 * fragment asks the activity to force a back press, leaving this screen; failures are only logged
 * and the next tick tries again. The timer field is the state shared between the lifecycle
 * callbacks and the polling methods.
 */
package com.ss.scenes.setting

import android.text.SpannableStringBuilder
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.openLinkInBrowser
import com.ss.common.extensions.setSpannableText
import com.ss.scenes.base.BaseMainFragment
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

class MaintenanceModeFragment : BaseMainFragment() {
    /**
     * Holds the running poll timer, or null while paused; initTimer and stopTimer are the only
     * writers.
     */
    private var timer: Timer? = null

    // region ui
    val maintenanceImageView: ImageView?
        get() = view?.findViewById(R.id.maintenanceImageView)

    val maintenanceTitle: TextView?
        get() = view?.findViewById(R.id.maintenanceTitle)

    val maintenanceContent: TextView?
        get() = view?.findViewById(R.id.maintenanceContent)
    // endregion ui

    data class MaintenanceModeDescription(
        val title: String
    ) {
        companion object {
            /**
             * Builds a fresh list of twelve titles on each call; initContents picks one of them at
             * random.
             */
            fun getDescriptions(): List<MaintenanceModeDescription> {
                return listOf(
                    MaintenanceModeDescription("Oh Snap! That wasn't supposed to happen!"),
                    MaintenanceModeDescription("Well that’s embarrassing, we seemed to have unplugged something important!"),
                    MaintenanceModeDescription("Yikes! That didn't go as expected!"),
                    MaintenanceModeDescription("Oh Snap you broke it! Kidding...but we did encounter an error."),
                    MaintenanceModeDescription("Oops! The dog ate the page you're requesting!"),
                    MaintenanceModeDescription("Are you happy now? You broke it! Just kidding...but you have successfully alerted our programmers that their coffee break is over and they have work to do!"),
                    MaintenanceModeDescription("Well that's some bad luck. We don't recommend buying a lottery ticket today!"),
                    MaintenanceModeDescription("Oops! Our bad. We must have dotted the t’s and crossed the i’s somewhere."),
                    MaintenanceModeDescription("What you're looking for is somewhere over the rainbow! While we go find it, you should totally go back and sing that song!"),
                    MaintenanceModeDescription("Do you know where that page is that you're looking for? Asking for a friend."),
                    MaintenanceModeDescription("Oopsie Daisy! It looks like something has gone completely wrong!"),
                    MaintenanceModeDescription("Go big or go home! Looks like our developers chose to go home! We'll get on this ASAP!")
                )
            }
        }
    }

    data class MaintenanceModeImage(
        val resId: Int
    ) {
        companion object {
            fun getImages(): List<MaintenanceModeImage> {
                return listOf(
                    MaintenanceModeImage(R.drawable.maintenance_cat),
                    MaintenanceModeImage(R.drawable.maintenance_dog),
                    MaintenanceModeImage(R.drawable.maintenance_dog1),
                    MaintenanceModeImage(R.drawable.maintenance_dog2),
                    MaintenanceModeImage(R.drawable.maintenance_dog3),
                    MaintenanceModeImage(R.drawable.maintenance_horse),
                    MaintenanceModeImage(R.drawable.maintenance_pig),
                    MaintenanceModeImage(R.drawable.maintenance_sheep),
                    MaintenanceModeImage(R.drawable.maintenance_bunny)
                )
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_maintenance_mode
    }

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        return false
    }

    override fun initContents() {
        // Seeding with the current timestamp gives a different pick on each visit; the same
        // generator draws the title first and then the image, so both come from one sequence.
        val random = Random(timestamp())
        val description = MaintenanceModeDescription.getDescriptions().random(random)
        val image = MaintenanceModeImage.getImages().random(random)

        this.maintenanceImageView?.let {
            it.loadImg(image.resId)
        }

        this.maintenanceTitle?.let{
            it.text = description.title
        }

        val str = "https://status.karaoke.example/"
        val content = SpannableStringBuilder()
        // The link text is the status address itself; tapping it tries to open the browser, and
        // any exception from that is printed rather than thrown out of the click handler.
        content.append("We’re looking into what happened. For further information & status updates, check\n")
            .appendLinkSpan(str) {
                try {
                    openLinkInBrowser(str, context)
                }catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        this.maintenanceContent?.setSpannableText(content)
    }

    override fun onBack(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        logd("MaintenanceModeScreen", "init timer")
        initTimer()
    }

    override fun onPause() {
        super.onPause()
        logd("MaintenanceModeScreen", "stop timer")
        stopTimer()
    }

    // region backend
    private fun initTimer() {
        // Cancelling any earlier timer first keeps repeated onResume calls from stacking several
        // pollers.
        stopTimer()
        val timer = Timer()
        // The first run comes 5000 ms after scheduling and then every 15000 ms, on the Timer's own
        // thread, until cancel is called.
        timer.schedule(object : TimerTask() {
            override fun run() {
                pingBackend()
            }
        }, 5000, 15000)
        this.timer = timer
    }

    private fun stopTimer() {
        // Timer.cancel drops pending runs, but a run already in progress still finishes, so one
        // ping can complete just after pause.
        timer?.cancel()
        timer = null
    }

    private fun pingBackend() {
        logd("MaintenanceModeScreen", "pingBackend")
        // Each tick starts a new check; success means the backend is reachable again, so the
        // screen closes itself, while an error only logs and leaves the next tick to retry.
        subscriptions.add(BackendManager.check()
            .subscribe({
                logd("MaintenanceModeScreen", "init timer")
                rvInfo.baseActivity.forceBackPressed()
            }, {
                it.printStackTrace()
                logd("MaintenanceModeScreen", "backend inaccessible")
            })
        )
    }
    // endregion backend
}
