/*
 * Binds notification rows in a recycler list. The background tint marks read or unread, the type
 * icon comes from the notification data or a default drawable, and the message text and a relative
 * date follow. The user block is hidden on every bind. Tapping a row passes the item to the
 * notifications recycler view's selectNewItem.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.extensions.convertDateToAgo
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadTintAlt
import com.ss.common.extensions.inflate
import com.ss.scenes.base.rv.widget.NotificationsRecyclerView

class NotificationsDelegateAdapter(rv: NotificationsRecyclerView)
    : _BaseDelegateAdapter<NotificationResponse>(rv) {

    override val layoutRes: Int
        get() = R.layout.item_notification

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<NotificationResponse> {
        return TurnsViewHolder(parent)
    }

    inner class TurnsViewHolder(parent: ViewGroup)
        : _BaseTurnsViewHolder<NotificationResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: NotificationResponse) {
            with(itemView) {

                // Captures rv as non-null for the click handler, and throws if rv is null when the
                // row is bound.
                val rv = rv!!

                val backgroundView = findViewById(R.id.notificationBackground) as ImageView

                val userContainerView = findViewById<View>(R.id.notificationUserContainer)

                val messageContainerView = findViewById<View>(R.id.notificationMessageContainer)
                val typeIconView = findViewById(R.id.notificationTypeIcon) as ImageView
                val avatarImageView = findViewById(R.id.notificationUserAvatar) as ImageView
                val avatarNameTextView = findViewById(R.id.notificationUserName) as TextView
                val messageTextView = findViewById(R.id.notificationMessageText) as TextView
                val dateView = findViewById(R.id.notificationDateView) as TextView

                // Read rows use the lightDarkBackgroundColor attribute and unread rows use
                // notificationOverlayColor.
                backgroundView.loadTintAlt(if (item.isRead) R.attr.lightDarkBackgroundColor
                                            else R.attr.notificationOverlayColor)

                val icon = item.data?.icon
                // A missing data object or icon falls back to the bundled default notification
                // icon.
                if (icon != null) {
                    typeIconView.loadImg(icon)
                } else {
                    typeIconView.loadImg(R.drawable.default_notification_icon, true)
                }

                // Because this container is always hidden, the avatar and name views found above
                // are never filled.
                userContainerView.visibility = View.GONE

                // A null data object gives null text, which the TextView shows as empty.
                messageTextView.text = item.data?.message
                dateView.text = item.created_at?.convertDateToAgo()

                onClick {
                    rv.selectNewItem(item)
                }
            }
        }
    }
}
