/*
 * Opens a conversation with support, either as an in-app private chat or as an email compose
 * screen. Both contactSupport overloads show progress, ask BackendManager for the support contact
 * and open PrivateMessagesFragment with the returned id. On error they hide progress and show an
 * alert. The fragment overload adds its subscription to the fragment's subscriptions.
 */
package com.ss.scenes.messages

import android.content.Intent
import android.net.Uri
import com.ss.activities.base.BaseActivity
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.scenes.base.BaseMainFragment
import rx.Subscription

/*** object helper to contact support */
object ContactSupportManager {
  fun contactSupport(fragment: BaseMainFragment) {
    fragment.showOrHideProgress(true)
    fragment.subscriptions.apply {
      add(BackendManager.getSupportContact()
        .subscribe({
          fragment.showOrHideProgress(false)
          fragment.rvInfo.activity.gotoFragment(
            PrivateMessagesFragment.newInstance(it!!.id)
          )
        }, {
          fragment.showOrHideProgress(false)
          it.printStackTrace()
          alert(it.localizedMessage)
        }))
    }
  }

  /**
   * Returns the Subscription instead of registering it, so the caller owns it and must keep or
   * unsubscribe it.
   */
  fun contactSupport(activity: BaseActivity): Subscription {
    activity.showOrHideProgress(true)
    return BackendManager.getSupportContact()
      .subscribe({
        activity.showOrHideProgress(false)
        activity.gotoFragment(
          PrivateMessagesFragment.newInstance(it!!.id)
        )
      }, {
        activity.showOrHideProgress(false)
        it.printStackTrace()
        alert(it.localizedMessage)
      })
  }

  /*** use a mailto intent to contact support via email */
  fun contactSupportViaEmail(activity: BaseActivity, email: String) {
    // The mailto: data limits ACTION_SENDTO to email apps, and the intent starts only if some
    // activity resolves it, so nothing happens without a mail app.
    Intent(Intent.ACTION_SENDTO).apply {
      data = Uri.parse("mailto:")
      putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    }.let { if (it.resolveActivity(activity.packageManager) != null) activity.startActivity(it) }
  }
}
