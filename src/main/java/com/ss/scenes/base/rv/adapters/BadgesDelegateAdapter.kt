/*
 * Binds badge items, showing each badge's photo and name. The vertical list uses the badge layout,
 * and a horizontal one uses the large duet card.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.BadgeResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.rv.widget.BadgesVertRecyclerView

class BadgesDelegateAdapter(rv: BadgesVertRecyclerView) : _BaseDelegateAdapter<BadgeResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<BadgeResponse> = TurnsViewHolder(parent)
    /**
     * The getter runs on each inflation, so the list's orientation at that moment decides the
     * layout. It throws if rv is null.
     */
    override val layoutRes get() = if (rv!!.isHorz()) R.layout.item_duet_large else R.layout.item_badge

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<BadgeResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: BadgeResponse) {
            // Neither view has a null check, so both layouts must define avatarView and titleView.
            val avatarView = itemView.findViewById<ImageView>(R.id.avatarView)
            val titleView = itemView.findViewById<TextView>(R.id.titleView)

            avatarView.loadImg(item.photo)
            titleView.text = item.name
        }
    }

}
