/*
 * Sets up the click handlers and the initial enabled state and tint of the recorder's start-phase
 * and recording-phase controls. Each handler reads the shared RecordingInputInfo and
 * RecordingOutputInfo singletons to fill in seekbars before opening a panel. Pitch access is
 * limited to premium users, and navigation goes through rvInfo.activity. Any view that is still
 * null when this runs gets no handler, because each view is reached through a safe call.
 */
package com.ss.scenes.recorder

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.activities.main.MainActivityAction
import com.ss.common.Pref
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.recorder.manager.CompatStatusManager
import com.ss.scenes.recorder.manager.HeadPhoneManager
import com.ss.scenes.report.ReportSongFragment

/**
 * apply runs the body only when recorderFragment is non-null, and the function returns that
 * fragment or null.
 */
internal fun RecordManager.initStartUI() = recorderFragment?.apply {
    /**
     * START_SECTION
     */

    // START_PRACTICE BUTTON
    startPracticeButton?.onClick {
        CompatStatusManager.startRecordingProcessForPractice()
    }

    // START_PITCH BUTTON
    startPitchButton?.onClick {
        // Pref.user is force-unwrapped, so a tap with no stored user throws.
        if (!Pref.user!!.isPremium()) {
            PaymentDialogsManager.showNonGoldErrorDialog(
                PaymentDialogsManager.GoldErrorType.RECORDER_PITCH,
                childFragmentManager
            ) {
                // The lambda passed to the dialog opens the shop on its membership category.
                rvInfo.activity.gotoFragment(ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP), 1)
            }
        } else {
            // The integer pitch is shifted onto the seekbar's non-negative scale: a pitch of -6
            // gives progress 0, and a pitch of 0 gives progress 6.
            pitchSeekbar?.progress = RecordingOutputInfo.getInstance().pitch / 1 + 6
            showOrHidePanel(pitchBoard, true)
        }
    }
    // Pitch is enabled only for the first user recording, and the icon tint below follows the same
    // flag, white when enabled and dark gray when not.
    startPitchButton?.isEnabled = RecordingInputInfo.getInstance().isFirstUserRecording
    startPitchButtonIcon?.let {
        ImageViewCompat.setImageTintList(
            it,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context!!,
                    if (RecordingInputInfo.getInstance().isFirstUserRecording)
                        R.color.ss_white
                    else
                        R.color.ss_gray_dark
                )
            )
        )
    }

    // RECORDING_PITCH BUTTON
    recordingPitchButton?.onClick {
        if (!Pref.user!!.isPremium()) {
            PaymentDialogsManager.showNonGoldErrorDialog(
                PaymentDialogsManager.GoldErrorType.RECORDER_PITCH,
                childFragmentManager
            ) {
                rvInfo.activity.gotoFragment(ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP), 1)
            }
        } else {
            pitchSeekbar?.progress = RecordingOutputInfo.getInstance().pitch / 1 + 6
            showOrHidePanel(pitchBoard, true)
        }
    }
    // The tint condition here is negated with its branches swapped, so it picks the same colors as
    // the start button.
    recordingPitchButton?.isEnabled = RecordingInputInfo.getInstance().isFirstUserRecording
    recordingPitchButtonIcon?.let {
        ImageViewCompat.setImageTintList(
            it,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context!!,
                    if (!RecordingInputInfo.getInstance().isFirstUserRecording)
                        R.color.ss_gray_dark
                    else
                        R.color.ss_white
                )
            )
        )
    }

    // START_VOLUME BUTTON
    startVolumeButton?.onClick {
        // The volumes are stored as fractions and shown as percentages, so 0.75 becomes 75, and
        // toInt truncates 0.999 to 99.
        musicVolSeekbar?.progress = (RecordingOutputInfo.getInstance().musicVol * 100).toInt()
        voiceVolSeekbar?.progress = (RecordingOutputInfo.getInstance().voiceVol * 100).toInt()
        showOrHidePanel(volumeBoard, true)
    }

    // RECORDING_VOLUME BUTTON
    recordingVolumeButton?.onClick {
        musicVolSeekbar?.progress = (RecordingOutputInfo.getInstance().musicVol * 100).toInt()
        voiceVolSeekbar?.progress = (RecordingOutputInfo.getInstance().voiceVol * 100).toInt()
        showOrHidePanel(volumeBoard, true)
    }

    startMonitorButton?.onClick {
        // The flag is toggled first so that the headphone check, the peak bar and the icon all see
        // the new value.
        RecordingInputInfo.getInstance().isMonitoring =
            !RecordingInputInfo.getInstance().isMonitoring
        HeadPhoneManager.checkHeadphoneStatus(context)
        peakBarLayout?.showOrHide(RecordingInputInfo.getInstance().isMonitoring)
        // When monitoring, the if yields the on icon; otherwise it yields null and the elvis falls
        // back to the off icon.
        startMonitorImage?.loadImg(
            imageRes = (if (RecordingInputInfo.getInstance().isMonitoring)
                R.drawable.ic_monitoring_on
            else null)
                ?: R.drawable.ic_monitoring_off,
        )
    }

    // CENTER_BUTTONS
    singButton?.onClick { CompatStatusManager.startRecordingProcess() }

    othersSingContainer?.onClick {
        // The current song is handed to a new MainActivity intent that opens that song's
        // recordings.
        val song = RecordingInputInfo.getInstance().song
        rvInfo.activity.gotoActivity(
            MainActivity.newIntent(
                rvInfo.activity,
                MainActivityAction.OPEN_SONG_RECORDINGS,
                song
            )
        )
    }

    reportSongContainer?.onClick {
        val song = RecordingInputInfo.getInstance().song
        val activity = rvInfo.activity
        // Reflective creation needs a public no-argument constructor, and the fragment inherits
        // this rvInfo.
        val fragment = ReportSongFragment::class.java.newInstance()
        fragment.rvInfoInherited = rvInfo
        // The song is passed as a Serializable under the key arg_items_to_report, which the report
        // screen must read back.
        fragment.arguments = Bundle(1).apply { putSerializable("arg_items_to_report", song) }
        activity.gotoFragment(fragment, 1)
    }
}
