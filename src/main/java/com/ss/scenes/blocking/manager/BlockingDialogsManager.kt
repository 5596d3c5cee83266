/*
 * Opens the blocking dialogs on a caller's FragmentManager. The block and unblock prompts both use
 * BlockUserDialog and differ only in the boolean passed to newInstance, and each can carry an
 * optional callback. The notice shown when the current user is blocked uses BlockedUserDialog with
 * a fixed profile or recordings message.
 */
package com.ss.scenes.blocking.manager

import androidx.fragment.app.FragmentManager

import com.ss.common.backend.api.UserResponse
import com.ss.scenes.blocking.dialog.BlockUserDialog
import com.ss.scenes.blocking.dialog.BlockedUserDialog

object BlockingDialogsManager {

	fun showBlockUserPopup(fragmentManager: FragmentManager, user: UserResponse, onResolvedListener: (() -> Unit)? = null) {
		// This passes true, while showUnBlockUserPopup passes false; nothing else differs between
		// the two methods.
		BlockUserDialog.newInstance(user, true).apply {
			this.onResolvedListener = onResolvedListener
			show(fragmentManager, null)
		}
	}

	fun showUnBlockUserPopup(fragmentManager: FragmentManager, user: UserResponse, onResolvedListener: (() -> Unit)? = null) {
		BlockUserDialog.newInstance(user, false).apply {
			this.onResolvedListener = onResolvedListener
			show(fragmentManager, null)
		}
	}

	fun showBlockedUserProfilePopup(fragmentManager: FragmentManager, toForceBackPress: Boolean) {
		showBlockedPopup(fragmentManager, toForceBackPress, "Apologies! You are blocked from viewing this member’s Profile.")
	}

	fun showBlockedUserRecordingPopup(fragmentManager: FragmentManager, toForceBackPress: Boolean) {
		showBlockedPopup(fragmentManager, toForceBackPress, "Apologies! You are blocked from viewing this member’s Recordings.")
	}

	fun showBlockedPopup(fragmentManager: FragmentManager, toForceBackPress: Boolean, message: String?) {
		// The message is set inside apply, before show, so the dialog has it when it is first
		// displayed.
		BlockedUserDialog.newInstance(toForceBackPress).apply {
			// A null message leaves the dialog's own contentText unchanged.
			if (message != null) contentText = message
		}.show(fragmentManager, null)
	}
}
