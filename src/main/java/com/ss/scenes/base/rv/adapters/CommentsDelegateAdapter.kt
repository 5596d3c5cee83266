/*
 * Binds comment items into one fixed row layout, showing the author's avatar and screen name, when
 * the comment was posted and its text. It reads nothing from the list's orientation and sets no
 * click handling.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.CommentResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.time
import com.ss.scenes.base.rv.widget.CommentsRecyclerView

class CommentsDelegateAdapter(rv: CommentsRecyclerView) : _BaseDelegateAdapter<CommentResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<CommentResponse> = TurnsViewHolder(parent)
    /**
     * There is one layout whatever the list's orientation, so rv is never unwrapped here.
     */
    override val layoutRes get() = R.layout.item_comment

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<CommentResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: CommentResponse) {
            // All four views are looked up without null checks, so item_comment must contain each
            // one.
            val avatarView = itemView.findViewById<ImageView>(R.id.avatarView)
            val nameView = itemView.findViewById<TextView>(R.id.nameView)
            val timeView = itemView.findViewById<TextView>(R.id.timeView)
            val commentView = itemView.findViewById<TextView>(R.id.commentView)

            // A missing owner passes null to loadImg and leaves the name empty, and it does not
            // stop the bind.
            avatarView.loadImg(item.owner?.photo)
            nameView.text = item.owner?.screen_name
            // The creation time goes through the time extension only when present; otherwise the
            // view's text is set to null.
            timeView.text = item.created_at?.time()
            commentView.text = item.body
        }
    }

}
