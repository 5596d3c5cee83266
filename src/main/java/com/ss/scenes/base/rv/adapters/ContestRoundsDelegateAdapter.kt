/*
 * Binds one contest round per row, showing its name, reply count, cover image and formatted
 * creation date. The dots icon forwards to the shared onDotsIconClick handler. Tapping the row
 * opens the round's message board thread, but only when the round has a thread_id.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ContestRoundResponse
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.messageboard.MessageBoardsFragment

class ContestRoundsDelegateAdapter(rv: _BaseRecyclerView<ContestRoundResponse>) : _BaseDelegateAdapter<ContestRoundResponse>(rv) {
    override val layoutRes: Int
        get() = R.layout.item_contest_round

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ContestRoundResponse> = TurnsViewHolder(parent)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ContestRoundResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: ContestRoundResponse) {
            // Binding stops silently if the adapter no longer has a list or the list has no
            // rvInfo, leaving the row's previous content.
            rv ?: return
            val rvInfo = rvInfo ?: return

            val roundTitleView = itemView.findViewById<TextView>(R.id.roundTitleView)
            val roundSubtitleView = itemView.findViewById<TextView>(R.id.roundSubtitleView)
            val roundCoverView = itemView.findViewById<ImageView>(R.id.roundCoverView)
            val roundDateView = itemView.findViewById<TextView>(R.id.roundDateView)
            val roundDotsIconView = itemView.findViewById<View>(R.id.roundDotsIconView)

            roundTitleView.text = item.name

            // A round with no thread shows zero replies; the count helper receives both singular
            // and plural words to pick from.
            val repliesCount = item.thread?.replies_count ?: 0
            roundSubtitleView.text = repliesCount.count(suffix = "reply", pluralSuffix = "replies")

            roundCoverView.loadImg(item.cover)

            roundDateView.text = item.created_at?.formatDateExtended()

            roundDotsIconView.onClick {
                // Unlike the participant rows, this passes the tapped icon view rather than the
                // whole row view.
                this@ContestRoundsDelegateAdapter.onDotsIconClick(item, it)
            }

            itemView.onClick {
                // Rounds without a thread_id ignore taps, since there is no thread to open.
                if (item.thread_id != null)
                    rvInfo.activity.gotoFragment(MessageBoardsFragment.newThreadInstance(item.thread_id, rvInfo))
            }
        }
    }
}
