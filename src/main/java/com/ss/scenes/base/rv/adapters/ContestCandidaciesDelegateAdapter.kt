/*
 * Binds one contest candidacy per list row, showing the recording's song title, cover, duet and
 * jam badges, webcam overlay and explicit icon, plus as many participant slots as the layout
 * holds. Whether the list is owned by the viewer decides two things: whether the accept and
 * decline controls appear, and which player screen a row tap opens. Accept and decline both go
 * through resolveInvite. It shows progress, sends the backend request, and on success removes the
 * item from the list and notifies the list's interaction listener. Each request subscription is
 * kept in rvInfo's subscriptions.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.acceptInvite
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.declineInvite
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.ContestCandidaciesRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onMoreUsersClick
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.user.UserProfileFragment
import rx.Observable

class ContestCandidaciesDelegateAdapter(rv: _BaseRecyclerView<ContestCandidacyResponse>) : _BaseDelegateAdapter<ContestCandidacyResponse>(rv) {
    override val layoutRes: Int get() {
        return R.layout.item_contest_candidacy
    }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ContestCandidacyResponse> {
        return TurnsViewHolder(parent)
    }

    /** Adapter vh
     *
     */
    internal inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ContestCandidacyResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: ContestCandidacyResponse) {
            // If either rv or rvInfo is null, bind returns before touching any view, so the row
            // keeps whatever it showed before.
            val rv = rv ?: return
            val rvInfo = rvInfo ?: return
            val avatarView = itemView.findViewById<ImageView>(R.id.avatarView)
            val videoOverlayView = itemView.findViewById<View>(R.id.videoRecordingOverlay)
            val explicitIconView = itemView.findViewById<View>(R.id.explicitIconView)
            val titleView = itemView.findViewById<TextView>(R.id.titleView)
            val duetBadgeView = itemView.findViewById<TextView>(R.id.recordingDuetBadge)
            val jamBadgeView = itemView.findViewById<TextView>(R.id.recordingJamBadge)
            val inviteContentContainerView = itemView.findViewById<View>(R.id.inviteContentContainer)
            val inviteDeclineView = itemView.findViewById<View>(R.id.inviteDeclineView)
            val inviteAcceptView = itemView.findViewById<View>(R.id.inviteAcceptView)
            val recording = item.recording

            // song
            val songTitle = recording?.song?.title
            titleView.text = songTitle
            if (avatarView != null) avatarView.loadImg(recording?.cover)
            if (recording != null) {
                duetBadgeView?.prepareDuetTagForRecording(recording)
                jamBadgeView?.prepareJamTagForRecording(recording)
            } else {
                duetBadgeView?.visibility = View.GONE
                jamBadgeView?.visibility = View.GONE
            }
            // isMine is true only for a ContestCandidaciesRecyclerView whose isOwner is set. It
            // drives both the invite controls and the choice between the candidacy and plain
            // player screens.
            val isMine = rv is ContestCandidaciesRecyclerView && rv.isOwner
            // The overlay shows when the recording is null or webcam is null. Only an explicit
            // false hides it.
            videoOverlayView?.showOrHide(recording?.webcam != false)
            explicitIconView?.showOrHide(recording?.offensive == true)
            inviteContentContainerView.showOrHide(isMine)
            inviteDeclineView.onClick { resolveInvite(item, false) }
            inviteAcceptView.onClick { resolveInvite(item, true) }
            initUserRV(item)
            itemView.onClick {
                if (recording != null) {
                    if (isMine) {
                        rvInfo.activity?.gotoFragment(PlayerFragment.newInstanceCandidacy(item, rvInfo))
                    } else {
                        rvInfo.activity?.gotoFragment(PlayerFragment.newInstance(recording, rvInfo))
                    }
                } else {
                    alert("No recording info for this candidate")
                }
            }
        }

        private fun initUserRV(item: ContestCandidacyResponse) {
            val usersSectionsContainer = itemView.findViewById<ViewGroup>(R.id.usersSectionsContainer)
            val moreUsersTitle = itemView.findViewById<TextView>(R.id.moreUsersTitle)
            val recording = item.recording
            // If the recording is null, or its filteredUsers is null, the inviter alone is shown.
            // If the inviter is also null, the list is empty.
            val users = recording?.filteredUsers ?: listOfNotNull(item.inviter)
            val usersNumber = users.size
            val numUserSlots = usersSectionsContainer.childCount
            // Every slot is bound, and slots past the end of users are hidden by initUserUI.
            for (i in 0 until numUserSlots) {
                initUserUI(usersSectionsContainer.getChildAt(i), users.getOrNull(i))
            }
            // With 3 slots and 5 users, slots 0 to 2 are filled and then slot 2 is hidden. The
            // title reads 5 - 3 + 1 = 3, so two avatars plus "+3" account for all 5 users.
            if (numUserSlots < usersNumber) {
                // the last slot gives way to the "+N Users" title
                if (numUserSlots - 1 >= 0) {
                    usersSectionsContainer.getChildAt(numUserSlots - 1).visibility = View.GONE
                }
                moreUsersTitle.visibility = View.VISIBLE
                moreUsersTitle.text = (usersNumber - numUserSlots + 1).count(0, "User", "Users", "+")
            } else {
                moreUsersTitle.visibility = View.GONE
            }
            moreUsersTitle.onClick {
                this@ContestCandidaciesDelegateAdapter.onMoreUsersClick(item, itemView)
            }
        }

        private fun initUserUI(userSection: View?, user: UserResponse?) {
            if (userSection == null) return

            // A null user hides the slot, so a recycled row never shows a stale user.
            if (user == null) {
                userSection.visibility = View.GONE
                return
            }
            userSection.visibility = View.VISIBLE
            val subtitleContainer = userSection.findViewById<View>(R.id.subtitleContainer)
            val subtitleView = userSection.findViewById<TextView>(R.id.subtitleView)
            subtitleView.prepareForPremiumUser(user)
            userSection.findViewById<View>(R.id.userInfoContainerView).prepareForUser(user)

            (subtitleContainer ?: subtitleView).onClick {
                rvInfo!!.activity?.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
            }
        }
    }

    fun resolveInvite(item: ContestCandidacyResponse, toAccept: Boolean) {
        // Progress is shown before the request and hidden in both the success and error callbacks.
        rvInfo?.activity?.showOrHideProgress(true)
        val action: (String) -> Observable<MessageResponse>
        action = if (toAccept) {
            {  inviteId-> BackendManager.acceptInvite(inviteId) }
        } else {
            { inviteId -> BackendManager.declineInvite(inviteId) }
        }
        // Because of the safe call, the argument is not evaluated when rvInfo or its subscriptions
        // is null, so no request is sent in that case.
        rvInfo?.subscriptions?.add(action(item.id ?: "").subscribe({ t->
            rvInfo?.activity?.showOrHideProgress(false)
            alert(t.message)
            // The item is removed from the list before the listener hears about it.
            rv?.removeItem(item)
            rv?.onItemsInteractionListener?.onItemRemoved(item)
        }, {
            // On failure the item stays in the list and only the error message is shown.
            rvInfo?.activity?.showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }
}
