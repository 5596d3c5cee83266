/*
 * Shows an inner circle invitation and lets the user accept or decline it through the backend.
 * newInstance stores the invite in the fragment arguments as a Serializable, and the dialog reads
 * it lazily on first use. initContent wires the two buttons to resolveInvite and fills the avatar,
 * snapicons and message from the inviter. resolveInvite shows progress and sends the matching
 * BackendManager request. On success it alerts the server message, dismisses the dialog and
 * reports the choice to onResolvedListener.
 */
package com.ss.scenes.innercircles.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.acceptInvite
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.declineInvite
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.BaseUIDialogFragment
import rx.Observable

class InnerCircleInviteDialog : BaseUIDialogFragment() {

    /**
     * arguments!! throws if the fragment was created without arguments, so build it with
     * newInstance.
     */
    private val invite by lazy {
        arguments!!.getSerializable(ARG_INVITE) as InviteResponse
    }

    /**
     * This runs only after a successful request: true for accept, false for decline.
     */
    var onResolvedListener: ((accepted: Boolean) -> Unit)? = null

    override fun initContent(contentView: View) {
        super.initContent(contentView)

        val declineButton = contentView.findViewById<View>(R.id.dialog_invite_decline_button)
        val acceptButton = contentView.findViewById<View>(R.id.dialog_invite_accept_button)

        declineButton.onClick { resolveInvite(isToAccept = false) }
        acceptButton.onClick { resolveInvite(isToAccept = true) }

        initInviteUI(contentView)
    }

    override fun getLayoutRes() = R.layout.dialog_inner_circle_invite

    private fun initInviteUI(view: View) {
        val avatarView = view.findViewById<ImageView>(R.id.dialog_invite_avatar_view)
        val snapIconsView = view.findViewById<SnapIconsView>(R.id.dialog_invite_snapicons_view)
        val contentTextView = view.findViewById<TextView>(R.id.dialog_invite_content)

        // A null inviter or item is passed on as null rather than skipped. A missing screen name
        // or title is formatted as the text null.
        avatarView?.loadImg(invite.inviter?.photo)
        snapIconsView?.setSnapicons(invite.inviter?.snapicons)
        contentTextView?.text = getString(R.string.innercircle_invitation_content,
            invite.inviter?.screen_name, invite.item?.title)
    }

    private fun resolveInvite(isToAccept: Boolean) {
        showOrHideProgress(true)

        // Both backend calls share the (String) -> Observable<MessageResponse> shape, so one
        // function reference selects the request and the rest of the flow is shared.
        val action: (String) -> Observable<MessageResponse> = if (isToAccept) {
            BackendManager::acceptInvite
        } else {
            BackendManager::declineInvite
        }

        subscriptions.add(
            action(invite.id)
                .subscribe({
                               showOrHideProgress(false)
                               alert(it.message)

                               // The dismiss is requested before the listener runs, so the caller
                               // reacts with the dialog already closing.
                               dismiss()
                               onResolvedListener?.invoke(isToAccept)
                           }, {
                               // On failure the dialog stays open with its buttons still wired, so
                               // the user can try again, and the listener is not called.
                               showOrHideProgress(false)
                               it.printStackTrace()
                               alert(it.localizedMessage)
                           })
        )
    }

    companion object {
        const val ARG_INVITE = "arg_invite"

        fun newInstance(response: InviteResponse) =
            InnerCircleInviteDialog().apply {
                // The bundle is sized for its single entry.
                arguments = Bundle(1).apply {
                    putSerializable(ARG_INVITE, response)
                }
            }
    }
}
