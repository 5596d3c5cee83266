/*
 * Binds one contest participant per row, showing avatar, snap icons, name and user info, and grays
 * out anyone whose exited_round is set. The delete control is shown only when the list is a
 * ContestParticipantsRecyclerView that reports isOwner and the participant is still active.
 * Removal goes through a confirmation dialog and then a backend call. On success,
 * removeParticipant swaps the item for a copy with exited_round filled in. Because of that swap,
 * the same bind logic redraws the row as inactive and hides its delete control without reloading
 * the list.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.removeMemberFromContest
import com.ss.common.extensions.alert
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.rv.widget.ContestParticipantsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.contests.dialog.ContestsDialogsManager
import com.ss.scenes.user.UserProfileFragment

class ContestParticipantsDelegateAdapter(rv: _BaseRecyclerView<ContestParticipantResponse>) : _BaseDelegateAdapter<ContestParticipantResponse>(rv) {
    override val layoutRes: Int
        get() = R.layout.item_contest_participant

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ContestParticipantResponse> = TurnsViewHolder(parent)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ContestParticipantResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: ContestParticipantResponse) {
            val rv = this@ContestParticipantsDelegateAdapter.rv ?: return
            val rvInfo = rvInfo ?: return

            val avatarView = itemView.findViewById<ImageView>(R.id.avatarView)
            val snapIconsView = itemView.findViewById<SnapIconsView>(R.id.snapIconsView)
            val titleView = itemView.findViewById<TextView>(R.id.titleView)
            val userInfoContainerView = itemView.findViewById<View>(R.id.userInfoContainerView)
            val dotsIconView = itemView.findViewById<View>(R.id.dotsIconView)
            val userDeleteView = itemView.findViewById<View>(R.id.userDeleteView)
            val grayedOverlayView = itemView.findViewById<View>(R.id.grayedOverlayView)

            val user = item.user

            // Ownership comes only from ContestParticipantsRecyclerView, so with any other list
            // type isOwner is false and the delete control stays hidden.
            val isOwner = rv is ContestParticipantsRecyclerView && rv.isOwner
            // A participant counts as active until exited_round is non-null; the value itself is
            // never read here, only whether it is present.
            val isActive = item.exited_round == null

            avatarView?.loadImg(user?.photo)
            snapIconsView?.setSnapicons(user?.snapicons)
            grayedOverlayView?.showOrHide(!isActive)
            // Exited participants get a light gray color override for their name, while active
            // ones pass null.
            titleView?.prepareForPremiumUser(user, if (isActive) null else R.color.ss_gray_light_space)
            userInfoContainerView.prepareForUser(user)

            userDeleteView?.showOrHide(isOwner && isActive)
            // The listener is attached even when the control is hidden, but a hidden view cannot
            // be tapped.
            userDeleteView?.onClick {
                removeParticipant(item)
            }

            dotsIconView?.onClick {
                this@ContestParticipantsDelegateAdapter.onDotsIconClick(item, itemView)
            }

            itemView.onClick {
                // Rows whose item has no user ignore taps instead of opening a profile.
                if (user != null)
                    rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
            }
        }
    }

    // Asks for confirmation, then removes the participant from the contest and marks the row as exited.
    private fun removeParticipant(item: ContestParticipantResponse) {
        val rvInfo = rvInfo ?: return
        // The list's itemUUId serves as the contest identifier for the backend call; without it,
        // or without a user id, no dialog is shown.
        val tag = rv?.itemUUId ?: return
        val userId = item.user?.id ?: return
        ContestsDialogsManager.showRemoveParticipantDialog(
                item.user?.screen_name,
                "the Contest",
                rvInfo.activity.supportFragmentManager
        ) {
            // This block runs only after the user confirms in the dialog.
            rvInfo.activity.showOrHideProgress(true)
            // The subscription is stored in rvInfo.subscriptions so it is held with the list's
            // other requests.
            rvInfo.subscriptions.add(BackendManager.removeMemberFromContest(tag, userId).subscribe({ response ->
                rvInfo.activity.showOrHideProgress(false)
                alert(response.message)
                // Any non-null exited_round makes bind treat the row as exited, so this local copy
                // grays the row and hides its delete control.
                rv?.updateItem(item, item.copy(exited_round = "current_round"))

            }, {
                // The progress indicator is hidden on both the success and error paths, so a
                // failed request never leaves it spinning.
                rvInfo.activity.showOrHideProgress(false)
                it.printStackTrace()
                alert(it.localizedMessage)
            }))
        }
    }
}
