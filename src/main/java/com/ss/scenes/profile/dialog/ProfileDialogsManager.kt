/*
 * Creates and shows the profile and account dialogs, each on the caller's FragmentManager with a
 * null tag, and nothing here stops a second copy from being shown. The status input and user popup
 * dialogs pass their result back through an optional String listener. The saved-changes dialog
 * sends both of its buttons to a single click listener. The three account deletion dialogs take no
 * callbacks.
 */
package com.ss.scenes.profile.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.setting.dialog.AccountDeletedDialog
import com.ss.scenes.setting.dialog.DeleteAccountActiveSubErrorDialog
import com.ss.scenes.setting.dialog.DeleteAccountDialog

object ProfileDialogsManager {

  fun showStatusInput(oldStatus: String?, fragmentManager: FragmentManager, onResolveListener: ((String) -> Unit)? = null) {
    with(ProfileStatusInputDialog.newInstance(oldStatus)) {
      onResolvedListener = onResolveListener
      setCancelable(true)
      show(fragmentManager, null)
    }
  }

  fun showProfileUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener? = null) {
    with(BaseUIDialogFragment()) {
      pulseIconRes = R.drawable.ic_record_done
      titleText = "Changes saved!"
      contentText = "Your information has been updated!"
      isCancelButtonVisible = false
      // The cancel button is hidden, but onOkClick is also set as the cancel listener, so the same
      // callback is used whichever button fires.
      onCancelClickListener = onOkClick
      onOkClickListener = onOkClick
      show(fragmentManager, null)
    }
  }

  fun showSnapUserPopup(user: UserResponse?, fragmentManager: FragmentManager, onResolveListener: ((String) -> Unit)? = null) {
    // A null user returns from the whole function, so no dialog is created or shown.
    with(ProfileSnapUserDialog.newInstance(user ?: return)) {
      onResolvedListener = onResolveListener
      setCancelable(true)
      show(fragmentManager, null)
    }
  }

  fun showDeleteAccountDialog(fragmentManager: FragmentManager) {
    DeleteAccountDialog.newInstance().show(fragmentManager, null)
  }

  fun showAccountDeletedDialog(fragmentManager: FragmentManager) {
    AccountDeletedDialog.newInstance().show(fragmentManager, null)
  }

  fun showDeleteAccountActiveSubErrorDialog(fragmentManager: FragmentManager) {
    DeleteAccountActiveSubErrorDialog.newInstance().show(fragmentManager, null)
  }
}
