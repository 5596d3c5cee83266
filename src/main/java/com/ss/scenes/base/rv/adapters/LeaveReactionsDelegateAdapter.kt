package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.ss.R
import com.ss.common.backend.api.ReactionResponse
import com.ss.common.extensions.inflate
import com.ss.scenes.base.rv.widget.LeaveReactionsRecyclerView

/**
 * Reaction choices. Selection is not tracked here. A tap only reports the item to the listener.
 */
class LeaveReactionsDelegateAdapter(rv: LeaveReactionsRecyclerView) : _BaseDelegateAdapter<ReactionResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ReactionResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_reaction_leave

    inner class TurnsViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ReactionResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ReactionResponse) {
            val adapter = this@LeaveReactionsDelegateAdapter

            val reactionTextView = itemView.findViewById<AppCompatTextView>(R.id.reaction_text)

            // The reaction's code is shown as the row text as it stands.
            reactionTextView?.text = item.code

            // Every tap reports the item, including repeat taps on the same row.
            itemView.setOnClickListener {
                adapter.rv?.onItemsInteractionListener?.onItemSelected(item)
            }
        }

    }

}
