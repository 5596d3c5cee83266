/*
 * Binds announcement items into a recycler list, with a vertical or large card layout picked from
 * the list's orientation. The adapter creates a holder that inflates the chosen layout, then binds
 * the title, a shortened plain-text body and a cover image. Tapping a card opens the message-board
 * thread for that announcement.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.AnnouncementResponse
import com.ss.common.extensions.html2text
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.rv.widget.AnnouncementsRecyclerView
import com.ss.scenes.messageboard.MessageBoardsFragment

class AnnouncementsDelegateAdapter(rv: AnnouncementsRecyclerView) : _BaseDelegateAdapter<AnnouncementResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<AnnouncementResponse> = TurnsViewHolder(parent)
    /**
     * The getter runs each time a holder is inflated, so the layout follows the list's current
     * orientation. It throws if rv is null.
     */
    override val layoutRes get() = if (rv!!.isVert()) R.layout.item_announcement_vertical else R.layout.item_announcement_large

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<AnnouncementResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: AnnouncementResponse) {
            // Title and subtitle are looked up as nullable and set only if present, so a layout
            // may leave either one out.
            itemView.findViewById<TextView?>(R.id.announcementTitleView)?.apply {
                text = item.title
            }
            itemView.findViewById<TextView?>(R.id.announcementSubtitleView)?.apply {
                // The body is turned from HTML into text and cut to its first 1000 characters, so
                // long posts don't fill the card.
                text = item.body.html2text().take(1000)
            }
            // The photo view has no null check, so both layouts are expected to contain it.
            itemView.findViewById<ImageView>(R.id.announcementPhotoView).loadImg(item.cover)
            itemView.setOnClickListener {
                // rvInfo is read when the tap happens, not at bind time, and must be non-null by
                // then.
                rvInfo!!.activity.gotoFragment(MessageBoardsFragment.newThreadInstance(item.id, rvInfo));
            }
        }
    }

}
