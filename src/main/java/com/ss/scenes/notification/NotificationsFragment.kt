/*
 * Shows the user's notifications in a vertical list and lets them mark all of them read or open
 * one at a time. Marking all read calls the backend, then on success reloads the list, cancels
 * posted system notifications and clears the cached user's unread flag. Tapping an unread row
 * first marks it read on the backend, redraws that row as read and then navigates. Tapping a row
 * that is already read navigates at once, to a fragment built from the notification's actions. Any
 * incoming push notification reloads the list.
 */
package com.ss.scenes.notification

import android.view.View
import android.view.ViewGroup

import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.extensions.alert
import com.ss.common.utils.NotificationAction
import com.ss.common.utils.NotificationsUtils
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.NotificationsListenerFragment
import com.ss.scenes.base.rv.widget.NotificationsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

import java.util.Date

class NotificationsFragment : BaseMainFragment(), NotificationsListenerFragment {

    override fun getToolbarTitleRes(): Int? = R.string.notifications

    override fun getLayoutRes(): Int = R.layout.fragment_notifications

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back, toolbarContainer)
        return true
    }

    override fun initContents() {
        // Both views are looked up through the fragment's view, so these safe calls skip setup
        // when the view does not exist yet.
        notificationsMarkAll?.onClick { readAllNotifications() }
        rvNotifications?.apply {
            hasItemsSeparator = false
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<NotificationResponse> {
                override fun onItemSelected(item: NotificationResponse) = onNotificationSelected(item)
            }
            initRecyclerView(Constants.VERT, heightLimit = false)
            start(this@NotificationsFragment.rvInfo)
        }
    }

    /**
     * Each read runs findViewById again and gives null before the view is created or after it is
     * destroyed.
     */
    val notificationsMarkAll get() = view?.findViewById<View>(R.id.notificationsMarkAll)
    val rvNotifications get() = view?.findViewById<NotificationsRecyclerView>(R.id.rvNotifications)

    private fun readAllNotifications() {
        // The progress indicator is shown before the request and hidden on both the success path
        // and the error path, so it cannot stay on screen.
        rvInfo.activity.showOrHideProgress(true)
        subscriptions.add(BackendManager.readAllNotifications().subscribe({
            rvInfo.activity.showOrHideProgress(false)
            // Comparing with true makes a null success count as a failure, so the server's message
            // is shown.
            if ( it.success == true) {
                rvNotifications?.refreshContent(false)
                NotificationsUtils.cancelAll(App.context)
                // When no user is cached, the safe call leaves nothing to clear.
                Pref.user?.has_unread_messages = false

            } else alert(it.message)
        }, {
            rvInfo.activity.showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    private fun onNotificationSelected(item: NotificationResponse) {
        // Already-read items skip the backend call, because there is nothing to mark.
        if ( item.isRead ) {
            openNotificationFragment(item)
            return
        }

        showOrHideProgress(true)
        // The row update and the navigation run only after the backend confirms the item is read;
        // on error the user stays on the list.
        subscriptions.add(BackendManager.readUserNotifications(item.id)!!.subscribe({
            showOrHideProgress(false)

            // The row is swapped for a copy stamped read now, so it redraws without a refetch. The
            // original item is still passed on, since only read_at differs.
            rvNotifications?.updateItem(item, item.copy(read_at = Date()))

            openNotificationFragment(item)

        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    private fun openNotificationFragment(item: NotificationResponse) {
        // Where the user lands depends only on the action list; navigation goes through the host
        // activity.
        val fragment = NotificationsUtils.parseNotificationAction(item.actions)
        rvInfo.activity.gotoFragment(fragment)
    }

    override fun onNotificationReceived(notificationActions: List<NotificationAction>) {
        // The received actions are ignored; any notification simply reloads the list.
        rvNotifications?.refreshContent(true)
    }
}
