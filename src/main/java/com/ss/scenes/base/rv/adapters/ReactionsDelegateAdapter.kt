/*
 * Binds each ReactionResponse into an item_reaction row through the _BaseDelegateAdapter view
 * holder. Rows only show the reaction's code and its count, and no click listener is set.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.ReactionResponse
import com.ss.common.extensions.inflate
import com.ss.scenes.base.rv.widget.ReactionsRecyclerView

/**
 * The reactions a recording has received, each with its count. Read-only: rows do not react to taps.
 */
class ReactionsDelegateAdapter(rv: ReactionsRecyclerView) : _BaseDelegateAdapter<ReactionResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ReactionResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_reaction

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ReactionResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ReactionResponse) {
            itemView.findViewById<TextView>(R.id.reaction_text).text = item.code
            // A null count shows as 0 instead of the text "null".
            itemView.findViewById<TextView>(R.id.reaction_count).text = (item.count ?: 0).toString()
        }
    }
}
