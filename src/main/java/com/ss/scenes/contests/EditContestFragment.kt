/*
 * Edits an existing contest by reusing the create-contest form and hiding the judging, rules and
 * prizes sections. The contest comes serialized in the arguments. On first creation it seeds the
 * form data. `refreshData` then reloads the contest from the backend once and redraws the form,
 * unless the fragment was restored from saved state. On post, the form is validated and the
 * prepared data is sent through `updateContest`. Only mentions that are not already in the stored
 * description are sent.
 */
package com.ss.scenes.contests

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestData
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.getContest
import com.ss.common.backend.updateContest
import com.ss.common.extensions.alert
import com.ss.common.extensions.getMentionedUsers
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.contests.dialog.ContestsDialogsManager
import com.ss.scenes.messageboard.MessageBoardsFragment

class EditContestFragment : CreateContestFragment() {
    // Falls back to the contest passed in the arguments until a refreshed one is stored
    private val contest: ContestResponse
        get() {
            if(_contest == null) {
                _contest = arguments?.getSerializable(ARG_CONTEST) as ContestResponse
            }
            return _contest!!
        }

    /**
     * Starts null and is filled from the arguments on first read, then replaced by the contest
     * fetched in `refreshData`.
     */
    private var _contest: ContestResponse? = null

    /**
     * Set once fresh data is fetched or state is restored, after which `refreshData` does nothing,
     * so user edits are not overwritten.
     */
    private var isDataUpdated = false

    /**
     * Each of these lookups runs against the current view and yields null when no view exists,
     * hence the safe calls at use sites.
     */
    val createContestsJudgingCriteriaContainer
        get() = view?.findViewById<View>(R.id.createContestsJudgingCriteriaContainer)

    val createContestsRulesAndGuideContainer
        get() = view?.findViewById<View>(R.id.createContestsRulesAndGuideContainer)

    val createContestsPrizesContainer
        get() = view?.findViewById<View>(R.id.createContestsPrizesContainer)

    val createContestsOpenMbButton
        get() = view?.findViewById<View>(R.id.createContestsOpenMbButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Form data is built from the argument contest only on first creation; a restored instance
        // sets the flag instead, which skips the backend reload.
        if (savedInstanceState == null) {
            _contestData = ContestData(contest)
        } else {
            isDataUpdated = true
        }
    }

    override fun initUI() {
        super.initUI()
        createContestsJudgingCriteriaContainer?.visibility = View.GONE
        createContestsRulesAndGuideContainer?.visibility = View.GONE
        createContestsPrizesContainer?.visibility = View.GONE
        createContestsOpenMbSection?.visibility = View.VISIBLE
        // Opens the contest's message board thread in edit mode, or alerts when the contest has no
        // thread id.
        createContestsOpenMbButton?.onClick {
            val threadId = contest.thread_id
            if(threadId != null) {
                rvInfo.activity.gotoFragment(MessageBoardsFragment.newEditThreadInstance(threadId,rvInfo))
            }else{
                alert("Details MB thread is not available for this contest")
            }
        }
    }

    override fun refreshData() {
        if (isDataUpdated) return
        showOrHideProgress(true)
        // On success both the contest and the form data are replaced before `initContestInfo`
        // redraws. On failure the screen is left via back press.
        subscriptions.add(BackendManager.getContest(contest.contest_id.toString()).subscribe(
            {
                showOrHideProgress(false)
                _contest = it
                _contestData = ContestData(it)
                isDataUpdated = true
                initContestInfo()
            },
            {
                showOrHideProgress(false)
                it.printStackTrace()
                alert("Failed to fetch contest info")
                rvInfo.activity.onBackPressed()
            }))
    }

    override fun onImagePickerItemsFetched(
        rv: _BaseRecyclerView<ImagePickerItem>,
        items: ArrayList<ViewType>
    ) {
        // Keeps the contest's current cover visible and selected in the image picker list.
        var oldPickedImageExistes = false
        items.forEach {
            if (it is ImagePickerItem && it.type == ImageType.OLD_PICKED_IMAGE) {
                oldPickedImageExistes = true
            }
        }
        // Inserts the cover only when no previously picked image is listed. It goes before the
        // first backend image, but never above position 1. For example, a first backend image at
        // index 3 puts the cover at 3, while index 0 or none found (-1) puts it at 1.
        if (!oldPickedImageExistes) {
            val cover = contestData.cover ?: return
            var coverPosition =
                items.indexOfFirst { it is ImagePickerItem && it.type == ImageType.BACKEND_IMAGE }
            coverPosition = if (coverPosition < 1) 1 else coverPosition
            items.add(coverPosition, cover)
            rv.adapter?.notifyItemInserted(coverPosition)
        }
        // Position 1 is selected whether the cover was just inserted there or an old picked image
        // was already listed.
        rv.selectedItem = items[1] as? ImagePickerItem
        rv.adapter?.notifyItemChanged(1)
    }

    override fun onPostAction() = tryToEditContest()

    /**
     * Fields are checked in order, and the first failing one gets an error and focus before
     * returning.
     */
    private fun tryToEditContest() {
        val name = createContestsName?.text
        val description = createContestsDescription?.text
        val minUsersInput = createContestsMinUsers?.text
        val minUsersCount = minUsersInput?.toString()?.toIntOrNull()
        // Clears errors left from a previous attempt.
        createContestsName?.error = null
        createContestsDescription?.error = null
        createContestsMinUsers?.error = null
        if (name.isNullOrBlank()) {
            createContestsName?.run {
                error = getString(R.string.error_field_required)
                requestFocus()
            }
            return
        }
        if (description.isNullOrBlank()) {
            createContestsDescription?.run {
                error = getString(R.string.error_field_required)
                requestFocus()
            }
            return
        }
        // The participant minimum applies only when the join type is not `submitRecording`. For
        // example, "abc" or "-3" gets a format error, "1" gets the minimum-2 error, and "2"
        // passes.
        if (!contestData.joinType.submitRecording) {
            if (minUsersInput.isNullOrBlank()) {
                createContestsMinUsers?.run {
                    error = getString(R.string.error_field_required)
                    requestFocus()
                }
                return
            }
            if (minUsersCount == null || minUsersCount < 0) {
                createContestsMinUsers?.run {
                    error = getString(R.string.error_field_format)
                    requestFocus()
                }
                return
            }
            if (minUsersCount < 2) {
                createContestsMinUsers?.run {
                    error = "Minimum 2 participants allowed"
                    requestFocus()
                }
                return
            }
        }
        // A missing start date opens the date picker instead of saving.
        if (selectedDateTime == null) {
            alert(R.string.error_contest_start_date)
            showDatePicker()
        } else {
            editContest()
        }
    }

    private fun editContest() {
        val contestData = prepareContestInfo()
        showOrHideProgress(true)
        // On success a dialog confirms the update and, when closed, forces navigation back; on
        // failure the error message is shown.
        subscriptions.add(BackendManager.updateContest(contest, contestData).subscribe({
            showOrHideProgress(false)
            ContestsDialogsManager.showContestUpdatedDialog(childFragmentManager) {
                rvInfo.activity.forceBackPressed()
            }
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))

    }

    override fun prepareContestInfo(): ContestData {
        // Only mentions not already in the contest's stored description are kept. For example, if
        // the form mentions A and B and the description already mentioned A, only B is sent.
        val contestData: ContestData = super.prepareContestInfo()!!
        val currentMentions = contestData.mentions ?: setOf()
        val existingMentions = contest.description.getMentionedUsers()
        val newMentions = currentMentions.filter { !existingMentions.contains(it) }.toSet()
        return contestData.copy(mentions = newMentions)
    }

    companion object {
        private const val ARG_CONTEST = "arg_contest"

        /**
         * Stores the contest as a serializable argument, which the `contest` getter reads back.
         */
        fun newInstance(contest: ContestResponse): EditContestFragment {
            return EditContestFragment().apply {
                arguments = Bundle(1).apply {
                    putSerializable(ARG_CONTEST, contest)
                }
            }
        }
    }
}
