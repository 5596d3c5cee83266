/*
 * Builds and shows the contest-related notice and confirmation dialogs, each on the
 * FragmentManager the caller passes in. Every function creates a new BaseUIDialogFragment, sets
 * its icon, title, text, button label and listeners inside apply, and then shows it with no tag.
 * No state is shared between calls, and the caller's listener is the only path back from a dialog.
 * The notice dialogs hide the cancel button but still give the cancel listener the same callback
 * as OK. The close dialogs show cancel and wire only OK.
 */
package com.ss.scenes.contests.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.scenes.base.BaseUIDialogFragment

object ContestsDialogsManager {

    /**
     * Cancel is hidden, yet onCancelClickListener still gets onOkClick, so any route the fragment
     * takes to cancel runs the same callback as the OK button.
     */
    fun showContestCreatedDialog(contestTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_record_done
            titleText = "Contest Created!"
            contentText = "You have successfully created a new contest!"
            okButtonText = "Contest Home"
            isCancelButtonVisible = false
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * Same layout and wiring as the created dialog; only the title and body text differ.
     */
    fun showContestUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_record_done
            titleText = "Changes saved!"
            contentText = "Your contest info has been updated!"
            okButtonText = "Contest Home"
            isCancelButtonVisible = false
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * This is a confirmation, so cancel is shown and only OK carries the callback. A null
     * contestTitle is rendered by the string template as the word null inside the quotes.
     */
    fun showContestCloseDialog(contestTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = null
            titleText = "Close Contest"
            contentText = "Are you sure you want to complete the \"$contestTitle\" contest?"
            isCancelButtonVisible = true
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * roundTitle appears in both the title and the body, so a null value shows null in both
     * places.
     */
    fun showRoundCloseDialog(roundTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = null
            titleText = "Close \"$roundTitle\" Round"
            contentText = "Are you sure you want to close \"$roundTitle\" round?"
            isCancelButtonVisible = true
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * onOkClick defaults to null, so callers may show this with no callback, and both listeners
     * are then null. The body text is the caller's message as given.
     */
    fun showRecordingSubmittedDialog(message: String?,
                                     fragmentManager: FragmentManager, onOkClick: View.OnClickListener? = null) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_record_done
            titleText = "Recording Submitted!"
            contentText = message
            okButtonText = "Ok"
            isCancelButtonVisible = false
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * Both title and body come from the caller; the wiring matches the recording-submitted dialog.
     */
    fun showContestJoinedDialog(title: String?, message: String?,
                                fragmentManager: FragmentManager, onOkClick: View.OnClickListener? = null) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_record_done
            titleText = title
            contentText = message
            okButtonText = "Ok"
            isCancelButtonVisible = false
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * isCancelButtonVisible is not set here, so cancel keeps the fragment's default visibility.
     * Only OK receives the callback.
     */
    fun showRemoveParticipantDialog(userName: String?, roundName: String?,
                                    fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = null
            titleText = "Confirm Eliminate"
            contentText = "Eliminate $userName from $roundName?"
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * Wired like the elimination dialog: default cancel visibility, with the callback only on OK.
     */
    fun showRemoveCohostDialog(userName: String?, contest: String?,
                               fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = null
            titleText = "Confirm Remove Co-Host"
            contentText = "Remove Co-Host privileges from $userName?"
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * Uses the warning icon instead of the done icon. Its single button sends the user to review,
     * and cancel is routed to that same callback.
     */
    fun showPendingSubmissionsLeftDialog(fragmentManager: FragmentManager,
                                         onOkClick: View.OnClickListener) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_warning_circle
            titleText = "Almost There!"
            contentText = "We are excited to get started too! However, you still have pending " +
                    "submissions you need to review before starting a new round!"
            okButtonText = "Review Submissions"
            isCancelButtonVisible = false
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * Unlike the others, this shows a dedicated dialog class with no callback and no content set
     * here.
     */
    fun showContestTermsOfService(fragmentManager: FragmentManager) {
        ContestTermsOfServiceDialog().show(fragmentManager, null)
    }

}
