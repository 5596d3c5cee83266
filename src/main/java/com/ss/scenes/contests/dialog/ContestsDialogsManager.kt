package com.ss.scenes.contests.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.scenes.base.BaseUIDialogFragment

/**
 * Each function builds a fresh dialog and shows it with a null tag, so nothing stops two calls
 * from stacking two copies of the same dialog.
 */
object ContestsDialogsManager {

    fun showContestCreatedDialog(contestTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(R.drawable.ic_record_done)
            setTitleText("Contest Created!")
            setContentText("You have successfully created a new contest!")
            setOkButtonText("Contest Home")
            setCancelButtonVisible(false)
            // The cancel button is hidden, but the cancel path still gets the same handler as OK,
            // so closing the dialog either way runs the same action.
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showContestUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(R.drawable.ic_record_done)
            setTitleText("Changes saved!")
            setContentText("Your contest info has been updated!")
            setOkButtonText("Contest Home")
            setCancelButtonVisible(false)
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showContestCloseDialog(contestTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            // Confirmation dialogs pass null to show no pulse icon. Only the success and warning
            // dialogs carry one.
            setPulseIconRes(null)
            setTitleText("Close Contest")
            // A null contestTitle is interpolated as the literal text "null" inside the quotes.
            setContentText("Are you sure you want to complete the \"$contestTitle\" contest?")
            setCancelButtonVisible(true)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showRoundCloseDialog(roundTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(null)
            setTitleText("Close \"$roundTitle\" Round")
            setContentText("Are you sure you want to close \"$roundTitle\" round?")
            setCancelButtonVisible(true)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    /**
     * onOkClick defaults to null. Whatever value is given, null or not, goes to both the cancel
     * and OK listeners.
     */
    fun showRecordingSubmittedDialog(message: String?,
                                     fragmentManager: FragmentManager, onOkClick: View.OnClickListener? = null) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(R.drawable.ic_record_done)
            setTitleText("Recording Submitted!")
            setContentText(message)
            setOkButtonText("Ok")
            setCancelButtonVisible(false)
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showContestJoinedDialog(title: String?, message: String?,
                                fragmentManager: FragmentManager, onOkClick: View.OnClickListener? = null) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(R.drawable.ic_record_done)
            setTitleText(title)
            setContentText(message)
            setOkButtonText("Ok")
            setCancelButtonVisible(false)
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showRemoveParticipantDialog(userName: String?, roundName: String?,
                                    fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        // Cancel visibility and OK text are not set here, so they come from BaseUIDialogFragment's
        // own defaults.
        BaseUIDialogFragment().apply {
            setPulseIconRes(null)
            setTitleText("Confirm Eliminate")
            setContentText("Eliminate $userName from $roundName?")
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showRemoveCohostDialog(userName: String?, contest: String?,
                               fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(null)
            setTitleText("Confirm Remove Co-Host")
            setContentText("Remove Co-Host privileges from $userName?")
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showPendingSubmissionsLeftDialog(fragmentManager: FragmentManager,
                                         onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            setPulseIconRes(R.drawable.ic_warning_circle)
            setTitleText("Almost There!")
            setContentText("We are excited to get started too! However, you still have pending " +
                    "submissions you need to review before starting a new round!")
            setOkButtonText("Review Submissions")
            setCancelButtonVisible(false)
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }.show(fragmentManager, null)
    }

    fun showContestTermsOfService(fragmentManager: FragmentManager) {
        // Terms of service uses its own dialog class rather than the shared BaseUIDialogFragment.
        ContestTermsOfServiceDialog().show(fragmentManager, null)
    }

}
