/*
 * Gives a contest owner admin controls on the contest details screen: posting and closing rounds,
 * managing the co-host, closing the contest, editing the message board thread and picking a round
 * cover image. initUI swaps the regular action bar for the admin panel, and refreshActionsUI and
 * refreshRoundUI then set each button's visibility from the contest state and wire its click
 * handler. Each backend action subscribes to a BackendManager call, adds it to subscriptions,
 * shows progress until it finishes and alerts the server message or error. contestRoundData holds
 * the pending round info, which is saved into the bundle and restored in onCreate.
 */
package com.ss.scenes.contests

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestRoundData
import com.ss.common.backend.api.ContestState
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.closeContest
import com.ss.common.backend.closeContestRound
import com.ss.common.backend.updateContestCoHost
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.contests.dialog.ContestsDialogsManager
import com.ss.scenes.messageboard.MessageBoardsFragment

class ContestOwnerDetailsFragment : ContestDetailsFragment(), PhotoPickerFragment {

    /**
     * Pending data for the next round. It stays null until openImage sets a cover or onCreate
     * restores it from saved state.
     */
    var contestRoundData: ContestRoundData? = null

    companion object {

        private const val FIELD_CONTEST_ROUND_DATA = "contest_round_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores only on recreation. The safe cast yields null if the bundle holds nothing or a
        // value of another type under the key.
        if (savedInstanceState != null) {
            contestRoundData = savedInstanceState
                    .getSerializable(FIELD_CONTEST_ROUND_DATA) as? ContestRoundData
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // The catch keeps a failure in prepareContestRoundInfo from skipping the super call. The
        // bundle then lacks the key, so onCreate restores null.
        try {
            outState.putSerializable(FIELD_CONTEST_ROUND_DATA, prepareContestRoundInfo())
        } catch (e: Exception) {

            logd("savedInstanceState", "onSaveInstanceState Failed}")
            e.printStackTrace()
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * These getters look the view up on every access and give null before the view is created or
     * after it is destroyed.
     */
    val contestDetailsActionPostRound: View?
        get() = view?.findViewById<View>(R.id.contestDetailsActionPostRound)

    val contestDetailsActionCloseRound: View?
        get() = view?.findViewById<View>(R.id.contestDetailsActionCloseRound)

    val contestDetailsActionPostRoundText: TextView?
        get() = view?.findViewById<TextView>(R.id.contestDetailsActionPostRoundText)

    val contestDetailsActionManageCoHost: View?
        get() = view?.findViewById<View>(R.id.contestDetailsActionManageCoHost)

    val contestDetailsEditThread: View?
        get() = view?.findViewById<View>(R.id.contestDetailsEditThread)

    override fun initUI() {
        super.initUI()

        // The admin panel takes the place of the regular participant actions.
        contestDetailsActionsContainer?.visibility = View.GONE
        contestDetailsAdminActions?.visibility = View.VISIBLE
        contestDetailsRemoveCohost?.also {
            it.visibility = View.VISIBLE
            it.onClick {
                // Confirming the dialog passes a null user to assignCohost, which sends a null
                // cohostId.
                ContestsDialogsManager.showRemoveCohostDialog(contest.cohost?.screen_name, contest.name, childFragmentManager) {
                    assignCohost(null)
                }
            }
        }

        initCoverSectionUI()
    }

    override fun refreshActionsUI() {
        super.refreshActionsUI()

        contestDetailsActionPostRound?.also {
            // Posting a round is offered only while the contest is OPEN or ACTIVE, so it is hidden
            // in any other state, including COMPLETE.
            it.showOrHide(contest.getContestState() == ContestState.OPEN || contest.getContestState() == ContestState.ACTIVE)

            it.onClick {
                postNewRound()
            }
        }

        contestDetailsActionCloseRound?.also {
            it.onClick {
                ContestsDialogsManager.showRoundCloseDialog(contest.current_round?.name, childFragmentManager) {
                    closeCurrentRound()
                }
            }
        }

        contestDetailsActionManageCoHost?.also {
            it.showOrHide(contest.isOwner())
            it.onClick {
                showPickCoHostBottomPanel(contest, cohostSearchManager) {
                    assignCohost(it)
                }
            }
        }

        contestDetailsCloseContest?.also {
            // Needs both ownership and a contest that is not yet COMPLETE.
            it.showOrHide(contest.isOwner() && contest.getContestState() != ContestState.COMPLETE)

            it.onClick {
                ContestsDialogsManager.showContestCloseDialog(contest.name, childFragmentManager) {
                    closeContest()
                }
            }
        }

        contestDetailsEditThread?.also {
            it.showOrHide(contest.can_edit == true)

            it.onClick {
                // A contest without a thread_id shows an alert instead of navigating.
                contest.thread_id
                        ?.apply {
                            rvInfo.activity.gotoFragment(MessageBoardsFragment.newEditThreadInstance(this, rvInfo))
                        }
                        ?: kotlin.run {
                            alert("Details MB thread is not available for this contest")
                        }
            }
        }
    }

    override fun refreshRoundUI() {
        super.refreshRoundUI()

        val round = contest.current_round

        // A missing round, or an active flag that is null, hides the close button, because the
        // check is against true.
        contestDetailsActionCloseRound?.showOrHide(round?.active == true)
        // In the OPEN state the label prompts for the first round, and in any other state for the
        // next one.
        contestDetailsActionPostRoundText?.setText(
                if (contest.getContestState() == ContestState.OPEN) R.string.post_first_round else R.string.post_next_round
        )
    }

    private fun closeCurrentRound() {

        // With no current round or round id, this returns before any progress is shown.
        val id = contest.current_round?.contest_round_id ?: return

        showOrHideProgress(true)
        subscriptions.add(BackendManager.closeContestRound(id)
                .subscribe({

                    showOrHideProgress(false)
                    alert(it.message)
                    refreshData()

                },
                        {

                            showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        }
                ))
    }

    /**
     * A null user clears the co-host. Progress runs at activity level, and success also closes the
     * bottom panel the picker opened, then alerts the message and reloads the contest.
     */
    fun assignCohost(user: UserResponse?) {

        hideKeyboard()
        rvInfo.activity.showOrHideProgress(true)
        subscriptions.add(BackendManager.updateContestCoHost(contestId = contest.contest_id
                ?: "", cohostId = user?.id)
                .subscribe({

                    rvInfo.activity.showOrHideProgress(false)
                    rvInfo.activity.showOrHideBottomPanel(false)
                    alert(it.message.toString())
                    refreshData()

                },
                        {
                            rvInfo.activity.showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        }
                ))

    }

    override fun openImage(data: Uri) {

        val image = ImagePickerItem(ImageResponse(0, data.toString()), ImageType.LOCAL_IMAGE)
        // copy replaces only the cover and keeps any other pending round fields.
        contestRoundData = (contestRoundData ?: ContestRoundData()).copy(cover = image)

        // The new local image goes straight to openRoundImage, so the user sees the picked cover.
        openRoundImage(image)
    }

    override fun showImagePickerDialog() {

        // Returns when the fragment has no context, which keeps the later non-null assertion from
        // throwing.
        this.context
                ?: return

        // Both buttons do nothing if the hosting activity is not a PhotoPickerActivity.
        AlertDialog.Builder(this.context!!)
                .setTitle("Choose a picture")
                .setMessage("You can choose your contest round thumbnail by camera or from your storage.")
                .setPositiveButton("Camera") { _, _ ->

                    (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(true)
                }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Storage") { _, _ ->

                    (rvInfo.activity as? PhotoPickerActivity)?.getPhoto(false)
                }
                .show()
    }

    /**
     * On success this leaves the screen through forceBackPressed instead of refreshing, since the
     * contest is now closed.
     */
    private fun closeContest() {

        showOrHideProgress(true)
        subscriptions.add(BackendManager.closeContest(contestId = contest.contest_id ?: "")
                .subscribe({

                    showOrHideProgress(false)
                    alert(it.message)
                    rvInfo.activity.forceBackPressed()

                },
                        {

                            showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        }
                ))
    }

    /**
     * Debounced user search for the co-host picker. Queries run after the configured delay, once
     * the text reaches the configured minimum length.
     */
    private val cohostSearchManager = object : SuggestionsSearchManager(Constants.SEARCH_DELAY, Constants.SEARCH_MIN_LENGTH) {

        // Builds the JSON filter for a user search by screen name
        override fun prepareSearchQuery(query: String): String {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled. For example, a"b becomes {"screen_name":"a\"b"}.
            val escaped = query.replace("\\", "\\\\").replace("\"", "\\\"")
            return "{\"screen_name\":\"$escaped\"}"
        }
    }

    /**
     * Always true for this fragment. The co-host and close-contest buttons are still gated by
     * contest.isOwner().
     */
    override val isOwner: Boolean
        get() = true
}
