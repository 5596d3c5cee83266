package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.acceptInvite
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.declineInvite
import com.ss.common.extensions.alert
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView

/**
 * Rows for pending invites, each with accept and decline actions that call the backend and then
 * drop the row from the list.
 */
class InvitesDelegateAdapter (rv: _BaseRecyclerView<InviteResponse>) : _BaseDelegateAdapter<InviteResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<InviteResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_invite

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<InviteResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: InviteResponse) {
            itemView.let { view ->
                val adapter = this@InvitesDelegateAdapter
                val rv = adapter.rv!!
                val inviteTitleView = view.findViewById<TextView>(R.id.inviteTitleView)
                val inviteSubtitleView = view.findViewById<TextView>(R.id.inviteSubtitleView)
                val inviteCoverView = view.findViewById<ImageView>(R.id.inviteCoverView)
                val inviteDateView = view.findViewById<TextView>(R.id.inviteDateView)
                val declineBtn = view.findViewById<View>(R.id.inviteDeclineView)
                val acceptBtn = view.findViewById<View>(R.id.inviteAcceptView)

                inviteTitleView.text = item.item?.title
                inviteSubtitleView.apply {
                    prepareForPremiumUser(item.inviter)
                    // The row shows only if prepareForPremiumUser left text in the view, so this
                    // must stay after that call.
                    showOrHide(text.isNotEmpty())
                }

                inviteCoverView.loadImg(imageUrl = item.inviter?.photo)
                inviteDateView.text = item.created_at?.formatDateExtended()

                // Listeners are set again on every bind so that a recycled row acts on the item it
                // now shows.
                declineBtn.onClick { adapter.resolveInvite(item, false) }
                acceptBtn.onClick { adapter.resolveInvite(item, true) }

                view.onClick {
                    rv.selectNewItem(item)
                }

            }
        }

    }

    /**
     * Progress shows before the request and hides on both success and error. On error the invite
     * stays in the list.
     */
    fun resolveInvite(item: InviteResponse, toAccept:Boolean) {
        rvInfo?.activity?.showOrHideProgress(true)
        val respFunc = if (toAccept) BackendManager::acceptInvite
                        else BackendManager::declineInvite

        // If rvInfo or its subscriptions is null, the safe call skips its argument, so no request
        // is sent.
        rvInfo?.subscriptions?.add(respFunc(item.id).subscribe( { resp ->

            rvInfo?.activity?.showOrHideProgress(false)

            if (toAccept) {
                alert(resp.message)
                // Only an accept notifies the listener, and it does so before the row is removed.
                rv?.onItemsInteractionListener?.onItemSelected(item)
            }
            rv?.removeItem(item)

        },{
            err -> rvInfo?.activity?.showOrHideProgress(false)
                    err.printStackTrace()
            alert(err.localizedMessage)
        }))

    }
}
