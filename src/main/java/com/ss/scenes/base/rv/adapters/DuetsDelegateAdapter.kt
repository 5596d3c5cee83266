/*
 * Renders duet recordings as rows in one of three layouts and sends taps either to playback or to
 * recording. Each bind sets the badges, cover, title and sing or listen icon. It then fills a
 * fixed set of user slots, with a "+N" overflow label, and fills the date, privacy and counter
 * views where the layout has them. A tap on a recording still marked as processing refetches it,
 * updates the list item and opens it only once it is ready and has a uri. The owning
 * DuetsRecyclerView's isToSing flag picks both the icon shown and whether openDuet starts
 * PlayerFragment or RecorderActivity.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.RecorderActivity
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDate
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadImgNullable
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.DuetsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.base.rv.widget.onMoreUsersClick
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.user.UserProfileFragment

class DuetsDelegateAdapter(
    rv: DuetsRecyclerView
) : _BaseDelegateAdapter<RecordingResponse>(rv) {

    /**
     * Read from the recycler on every access rather than cached; it is false when rv is null or is
     * not a DuetsRecyclerView.
     */
    val isToSing: Boolean get() = (rv as? DuetsRecyclerView)?.isToSing == true

    /**
     * The detailed layout needs both isDetailedUI and a vertical recycler. Otherwise a horizontal
     * recycler gets the large layout and anything else gets the small one, including a detailed
     * but non-vertical recycler. The hard cast throws if rv is another recycler type.
     */
    @get:LayoutRes
    override val layoutRes get() = if ((rv as DuetsRecyclerView).isDetailedUI && rv!!.isVert()) R.layout.item_duet_detailed
        else if (rv!!.isHorz()) R.layout.item_duet_large
        else R.layout.item_duet_small

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<RecordingResponse> {
        return TurnsViewHolder(parent)
    }

    /**
     * Inflates whatever layoutRes yields when the holder is created. Views are looked up again on
     * every bind, and nullable lookups let one bind serve all three layouts, since some ids exist
     * only in some of them.
     */
    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<RecordingResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: RecordingResponse) {
            val duetBadge = itemView.findViewById<TextView>(R.id.recordingDuetBadge)
            val jamBadge = itemView.findViewById<TextView>(R.id.recordingJamBadge)
            val dotsIconView = itemView.findViewById<View>(R.id.dotsIconView)
            val videoRecordingOverlay = itemView.findViewById<View>(R.id.videoRecordingOverlay)
            val explicitIconView = itemView.findViewById<View>(R.id.explicitIconView)

            duetBadge?.prepareDuetTagForRecording(item)
            jamBadge?.prepareJamTagForRecording(item)

            // A null webcam still shows the video overlay, because only an explicit false hides
            // it; the explicit icon needs offensive to be exactly true.
            videoRecordingOverlay?.showOrHide(item.webcam != false)
            explicitIconView?.showOrHide(item.offensive == true)
            dotsIconView?.showOrHide(rv!!.hasThreeDotsButton)

            // Falls back to the owner's cover when the recording has none. The !! means avatarView
            // and titleView must exist in every layout.
            itemView.findViewById<ImageView>(R.id.avatarView)!!.loadImg(item.cover ?: item.ownerUser?.cover)
            itemView.findViewById<AppCompatTextView>(R.id.titleView)!! .text = item.song?.title

            val duetIconSing = itemView.findViewById<View>(R.id.duetIconSing)
            val duetIconListen = itemView.findViewById<View>(R.id.duetIconListen)

            if (!isToSing) {
                duetIconSing?.visibility = View.GONE
                duetIconListen?.visibility = View.VISIBLE
            } else {
                duetIconSing?.visibility = View.VISIBLE
                duetIconListen?.visibility = View.GONE
            }

            // The listener is replaced on each bind, so it always acts on the item currently bound
            // to this row.
            itemView.onClick {
                if (item.processing == true) {
                    // Still processing: fetch the current state before opening
                    rvInfo!!.subscriptions.add(
                        BackendManager.getDuet(item.id).subscribe({
                            logd("DuetsRecycler", "refresh processing duet - processing = ${it?.processing}")
                            // Replaces the stale list item with the refetched one before deciding,
                            // so the row reflects the new state even when opening fails.
                            rv?.updateItem(item, it)
                            if (it?.processing == true) {
                                alert(R.string.record_no_song)
                            } else if (it?.uri == null) {
                                alert(R.string.record_wrong_data)
                            } else {
                                openDuet(it)
                            }
                        }, {
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        })
                    )
                } else if (item.uri == null) {
                    alert(R.string.record_wrong_data)
                } else {
                    openDuet(item)
                }
            }

            // Vertical rows collapse empty user slots to GONE, while horizontal rows keep their
            // space as INVISIBLE so cards stay the same size.
            if (rv!!.isVert()) {
                initRV(item, isUserUIGone = true)
            } else {
                initRV(item, isUserUIGone = false)
            }

            // Runs for every layout; views absent from the small and large layouts come back null
            // and are skipped.
            initDetailedRV(item)
        }

        private fun initDetailedRV(item: RecordingResponse) {
            val uploadDateView = itemView.findViewById<TextView>(R.id.uploadDateView)
            val privacyIconView = itemView.findViewById<ImageView>(R.id.privacyLevelIcon)
            val privacyIcIconView = itemView.findViewById<ImageView>(R.id.privacyLevelIcIcon)
            val privacyLevelContestIcon = itemView.findViewById<ImageView>(R.id.privacyLevelContestIcon)
            val lovedCountView = itemView.findViewById<TextView?>(R.id.lovedCountView)
            val lovedIconView = itemView.findViewById<AppCompatImageView?>(R.id.lovedView)
            val commentsCountView = itemView.findViewById<TextView?>(R.id.commentsCountView)
            val viewsCountView = itemView.findViewById<TextView?>(R.id.viewsCountView)
            val lovedCounterContainer = itemView.findViewById<View?>(R.id.lovedCounterContainer)
            val commentsCounterContainer = itemView.findViewById<View?>(R.id.commentsCounterContainer)
            val viewsCounterContainer = itemView.findViewById<View?>(R.id.viewsCounterContainer)

            uploadDateView?.text = item.created_at?.formatDate()
            // A zero or missing count shows an empty label rather than "0"; love, comment and view
            // counts follow the same rule.
            lovedCountView?.text = (item.stats?.love ?: 0).let { if (it == 0) "" else it.count() }
            commentsCountView?.text = (item.stats?.comments ?: 0).let { if (it == 0) "" else it.count() }
            viewsCountView?.text = (item.stats?.views ?: 0).let { if (it == 0) "" else it.count() }

            // A container is hidden only when its flag is explicitly false, so null settings keep
            // it visible.
            lovedCounterContainer?.showOrHide(item.allow_loves != false)
            commentsCounterContainer?.showOrHide(item.allow_comments != false)
            viewsCounterContainer?.showOrHide(item.track_views != false)
            lovedIconView?.loadImg(if (item.loved == true) R.drawable.ic_favorite else R.drawable.ic_favorite_border, true)
            privacyIconView?.loadImgNullable(item.getPrivacyIcon, true)
            privacyIcIconView?.showOrHide(item.isSharedWithIc)
            privacyLevelContestIcon?.showOrHide(item.isSharedWithContest)
        }

        private fun initRV(item: RecordingResponse, isUserUIGone: Boolean) {
            val container = itemView.findViewById<ViewGroup>(R.id.usersSectionsContainer)
            val moreUsersTitle = itemView.findViewById<TextView>(R.id.moreUsersTitle)
            val dotsIconView = itemView.findViewById<View>(R.id.dotsIconView)
            val users = item.filteredUsers
            val usersSize = users?.size ?: 0
            // The number of slots comes from the layout's children, not from the user list.
            // moreUsersTitle and the container are used without null checks, so each layout must
            // supply them.
            val count = container.childCount

            // Slots past the end of the user list get a null user and are hidden by initUserUI.
            for (i in 0 until count) {
                val user = users?.getOrNull(i)
                initUserUI(container.getChildAt(i), user, isUserUIGone)
            }

            // With 3 slots and 5 users, slots show users 0 to 2, then the last slot is hidden and
            // the label reads +3 (5 - 3 + 1). The hidden slot's user is counted in the overflow.
            // With 3 or fewer users, the label is hidden.
            if (count < usersSize) {
                // The last slot is replaced by the "+N" counter
                container.getChildAt(count - 1)?.visibility = View.GONE
                moreUsersTitle.visibility = View.VISIBLE
                moreUsersTitle.text = (usersSize - count + 1).count(suffix = "User", pluralSuffix = "Users", preffix = "+")
            } else {
                moreUsersTitle.visibility = View.GONE
            }

            // The listener is set even when the icon is hidden, so showing it later needs no
            // rebind.
            dotsIconView?.showOrHide(rv != null && rv!!.hasThreeDotsButton)
            dotsIconView?.onClick {
                this@DuetsDelegateAdapter.onDotsIconClick(item, itemView)
            }

            moreUsersTitle.onClick {
                this@DuetsDelegateAdapter.onMoreUsersClick(item, itemView)
            }
        }

        private fun initUserUI(userSection: View?, user: UserResponse?, isUserUIGone: Boolean) {
            if (userSection != null) {
                if (user == null) {
                    if (isUserUIGone) {
                        userSection.visibility = View.GONE
                    } else {
                        userSection.visibility = View.INVISIBLE
                    }
                } else {
                    userSection.visibility = View.VISIBLE
                    val subtitleContainer = userSection.findViewById<View>(R.id.subtitleContainer)
                    val subtitleView = userSection.findViewById<TextView>(R.id.subtitleView)
                    subtitleView.prepareForPremiumUser(user)
                    userSection.findViewById<View?>(R.id.userInfoContainerView)?.prepareForUser(user)
                    // The tap target is the subtitle container when the layout has one, otherwise
                    // the subtitle text itself. subtitleView is used without a null check, so
                    // every user slot must contain it.
                    val subTitle = subtitleContainer ?: subtitleView
                    subTitle.onClick {
                        // Throws if rvInfo is null when tapped.
                        rvInfo!!.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
                    }
                }
            }
        }
    }

    /**
     * Does nothing without rvInfo. In sing mode it opens the recorder with this recording for
     * singing along; otherwise it pushes the player fragment.
     */
    fun openDuet(item: RecordingResponse) {
        val rvInfo = rvInfo ?: return
        if (!isToSing) {
            rvInfo.activity.gotoFragment(PlayerFragment.newInstance(item, rvInfo))
        } else {
            rvInfo.activity.gotoActivity(RecorderActivity.newInstanceForRecording(rvInfo.activity, item))
        }
    }
}
