/*
 * Shows one contest's details screen: title, description with tappable mentions, owner and cohost,
 * the current deadline, rule flags, rounds, playlists, candidacies, members and the join or submit
 * action that fits the user's state. initContents binds everything once from the contest passed in
 * the arguments. refreshData then fetches a server copy of the contest and its rounds in two
 * separate requests, and each success rebinds only its own part of the screen. Join and submit go
 * through a recording picker panel, call the backend, and then call refreshData again. Views are
 * looked up on each access and are nullable, so binding steps do nothing while no view exists.
 */
package com.ss.scenes.contests

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ContestRoundResponse
import com.ss.common.backend.api.ContestState
import com.ss.common.backend.api.ContestUserState
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.getContest
import com.ss.common.backend.getContestRounds
import com.ss.common.backend.joinContest
import com.ss.common.backend.submitRecordingToContest
import com.ss.common.extensions.alert
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareMentionsString
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.ContestCandidaciesRecyclerView
import com.ss.scenes.base.rv.widget.ContestParticipantsRecyclerView
import com.ss.scenes.base.rv.widget.ContestPlaylistsRecyclerView
import com.ss.scenes.base.rv.widget.ContestRoundsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.contests.dialog.ContestsDialogsManager
import com.ss.scenes.messageboard.MessageBoardsFragment
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.user.UserProfileFragment

/**
 * Screen for users who neither own nor cohost the contest; isOwner is false here, and the
 * factories below pick ContestOwnerDetailsFragment for owners and cohosts.
 */
open class ContestDetailsFragment : BaseMainFragment() {

    companion object {
        private const val ARG_CONTEST = "arg_contest"
        const val ARG_CANDIDACY_ID = "arg_candidacy_id"
        const val ARG_RECORD_ID = "arg_record_id"

        /**
         * Picks the owner subclass when contest.isOwner() or isCohost() is true, otherwise this
         * class, and stores the contest as a Serializable argument; rvInfoInherited is set on the
         * instance, not in the bundle.
         */
        fun newInstance(
                contest: ContestResponse,
                rvInfoInherited: _BaseRecyclerView.RVInfo
        ): ContestDetailsFragment {
            val fragment:ContestDetailsFragment = if(contest.isOwner() ||
                    contest.isCohost()) {
                ContestOwnerDetailsFragment()
            } else {
                ContestDetailsFragment()
            }

            fragment.rvInfoInherited = rvInfoInherited

            // The capacity of 1 only sizes the bundle for its single contest entry.
            val args = Bundle(1)
            args.putSerializable(ARG_CONTEST, contest)
            fragment.arguments = args
            return fragment
        }


        /**
         * Returns null unless both candidacyId and recordId are non-null, e.g. ("abc", null) gives
         * null; with both, refreshData opens the player on that recording before anything else.
         */
        fun newInstanceCandidacy(
                contest: ContestResponse,
                candidacyId: String?,
                recordId: Int?,
                rvInfoInherited: _BaseRecyclerView.RVInfo
        ): ContestDetailsFragment? {
            if(candidacyId != null && recordId != null) {
                val fragment:ContestDetailsFragment = if(contest.isOwner() ||
                        contest.isCohost()) {
                    ContestOwnerDetailsFragment()
                } else {
                    ContestDetailsFragment()
                }

                fragment.rvInfoInherited = rvInfoInherited

                val args = Bundle()
                args.putSerializable(ARG_CONTEST, contest)
                args.putString(ARG_CANDIDACY_ID, candidacyId)
                args.putInt(ARG_RECORD_ID, recordId)
                fragment.arguments = args
                return fragment
            }
            return null
        }
    }

    /**
     * Cache behind the contest getter; refreshData overwrites it with the server copy, so after a
     * successful fetch contest no longer matches the argument.
     */
    private var _contest: ContestResponse? = null
    /**
     * Reads the argument on first access only; the arguments must hold a ContestResponse under
     * ARG_CONTEST, or the !! throws.
     */
    val contest: ContestResponse
        get() {
            if(_contest == null) {
                _contest = arguments?.getSerializable(ARG_CONTEST) as? ContestResponse
            }
            return _contest!!
        }

    /**
     * Read once from the arguments; null when the fragment was built by newInstance.
     */
    val candidacyId: String? by lazy {
        arguments?.getString(ARG_CANDIDACY_ID)
    }

    /**
     * Null until getContestRounds succeeds, so the first pass from initContents gives the rounds
     * and playlists lists no local items.
     */
    protected var roundsList:List<ContestRoundResponse>? = null

    /**
     * Pending recording to open once; refreshData clears it before opening the player.
     */
    var recordingIdToLoad: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read only on a fresh creation; after recreation from saved state the id is not read
        // again and stays null, so the player is not reopened.
        if(savedInstanceState == null) {
            recordingIdToLoad = if(arguments?.containsKey(ARG_RECORD_ID) == true) {
                arguments?.getInt(ARG_RECORD_ID)
            } else {
                null
            }
        }
    }

    override fun getToolbarTitle(): String? {
        return contest.name
    }
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back, toolbarContainer)
        return true
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_contest_details
    }

    override fun getToolbarColor(): Int {
        return R.color.ss_blue_really_dark
    }

    /**
     * initUI runs first so it hides the admin, close and cohost-removal views before the refresh
     * steps bind data, all of them from the argument copy of the contest.
     */
    override fun initContents() {
        initUI()
        refreshActionsUI()
        refreshOwnerUI()
        refreshRoundUI()
        refreshRoundsAndPlaylistsUI()
        refreshCandidaciesUI()
        refreshMembersUI()
    }

    private fun refreshRoundsAndPlaylistsUI() {
        //ROUNDS
        contestDetailsRoundsRV?.let { rv->
            rv.isOwner = isOwner
            // Both lists are scoped by the contest_id and read the same roundsList.
            rv.itemUUId = contest.contest_id
            rv.localItems = roundsList

            rv.initRecyclerView(Constants.VERT, countLimit = 5)
            rv.start(rvInfo)
        }

        //PLAYLISTS
        contestDetailsRoundsPlaylistsRV?.let { rv->
            rv.isOwner = isOwner
            rv.itemUUId = contest.contest_id

            // Rounds without a playlist are dropped, e.g. playlists [p1, null, p3] give the two
            // items [p1, p3]; a null roundsList leaves localItems null.
            rv.localItems = roundsList?.map {
                it.playlist
            }?.filterNotNull()

            rv.initRecyclerView(Constants.VERT, countLimit = 5)
            rv.start(rvInfo)
        }
    }

    protected open fun initUI() {
        contestDetailsNoActionsView?.visibility = View.GONE
        contestDetailsAdminActions?.visibility = View.GONE
        contestDetailsCloseContest?.visibility = View.GONE
        contestDetailsRemoveCohost?.visibility = View.GONE

        contestDetailsTitleView?.text = contest.name

        contestDetailsDescriptionView?.run {
            // LinkMovementMethod lets the mention spans in the description receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            // Mention callback: a null user id only shows an alert; otherwise the user is fetched
            // and on success their profile opens, with progress hidden on both outcomes.
            text = contest.description?.prepareMentionsString(textSize = 13f) { userId ->
                if(userId == null) {
                    alert("Wrong user id")
                } else {
                    showOrHideProgress(true)
                    subscriptions.add(BackendManager.getUser(userId).subscribe({ item ->
                        showOrHideProgress(false)
                        rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(item, rvInfo))

                    }, { error ->
                        showOrHideProgress(false)
                        alert(error.localizedMessage)
                    }))

                }
            }
        }
    }

    private fun refreshCandidaciesUI() {
        // Candidacies are shown only in the audition state; in any other state the list is hidden
        // and never started.
        if(contest.isAuditionState().not()) {
            contestDetailsCandidaciesRV?.visibility = View.GONE
            return
        }

        //CANDIDACIES
        contestDetailsCandidaciesRV?.let { rv->
            rv.visibility = View.VISIBLE
            rv.isOwner = isOwner
            rv.itemUUId = contest.contest_id
            // After each fetch the title is filled with rv.total rather than the fetched
            // itemsCount.
            rv.onItemsFetchListener = object: _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    rv.itemsListTitle = context?.getString(R.string.contestants_count, rv.total)
                }
            }
            rv.onItemsInteractionListener = object: _BaseRecyclerView.ItemsInteractionListener<ContestCandidacyResponse> {
                // Removing or changing a candidacy reloads both the candidacies list and the
                // members list.
                override fun onItemRemoved(item: ContestCandidacyResponse?) {
                    contestDetailsCandidaciesRV?.refreshContent(true)
                    contestDetailsMembersRV?.refreshContent(true)
                }

                override fun onItemChanged(item: ContestCandidacyResponse?) {
                    contestDetailsCandidaciesRV?.refreshContent(true)
                    contestDetailsMembersRV?.refreshContent(true)
                }

                override fun onItemSelected(item: ContestCandidacyResponse) {
                }
            }
            rv.initRecyclerView(Constants.VERT, countLimit = 5)
            rv.start(rvInfo)
            // See more opens the full list; owners get the owner candidacies type and everyone
            // else the plain type, both scoped by contest_id.
            rv.onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                        itemsType = if(isOwner) ItemsType.ContestOwnerCandidacies else ItemsType.ContestCandidacies,
                        title = "${contest.name} - ${ItemsType.ContestCandidacies.stringValue}",
                        itemUUId = contest.contest_id), rvInfo))
            }
        }
    }

    private fun refreshMembersUI() {
        //MEMBERS
        contestDetailsMembersRV?.let { rv->
            rv.isOwner = isOwner
            rv.itemUUId = contest.contest_id
            // After each fetch the title is filled with rv.total through the members_count string.
            rv.onItemsFetchListener = object: _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    rv.itemsListTitle = context?.getString(R.string.members_count, rv.total)
                }
            }
            rv.initRecyclerView(Constants.VERT, countLimit = 5)
            rv.start(rvInfo)
            rv.onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                        itemsType = if(isOwner) ItemsType.ContestOwnerMembers else ItemsType.ContestMembers,
                        title = "${contest.name} - ${ItemsType.ContestMembers.stringValue}",
                        itemUUId = contest.contest_id), rvInfo))
            }
        }
    }

    protected open fun refreshActionsUI() {
        // The user state drives three views: a null state hides the container, and because null ==
        // true and null == false are both false, the button and the no-actions text are hidden as
        // well; a state whose isActionButton is false shows only the text.
        val contestUserState = contest.getContestUserState()
        contestDetailsActionsContainer?.let {
            it.showOrHide(contestUserState != null)
            // The handler captures the state from this call; refreshData runs this method again
            // after getContest, which rebinds the handler to the fresh state.
            it.onClick {
                when(contestUserState) {
                    // CAN_JOIN joins right away, CAN_JOIN_WITH_RECORDING first opens the recording
                    // picker, CAN_SUBMIT_RECORDING opens the submit panel, and any other state
                    // does nothing.
                    ContestUserState.CAN_JOIN -> {
                        tryToJoinContest(false)
                    }
                    ContestUserState.CAN_JOIN_WITH_RECORDING -> {
                        tryToJoinContest(true)
                    }
                    ContestUserState.CAN_SUBMIT_RECORDING -> {
                        showSubmitRecordingPanel()
                    }
                    else -> {
                        //NO ACTION
                    }
                }
            }
        }

        contestDetailsActionButton?.let {
            it.showOrHide(contestUserState?.isActionButton == true)

            it.text = contestUserState?.stringValue
        }

        contestDetailsNoActionsView?.let {
            it.showOrHide(contestUserState?.isActionButton == false)

            it.text = contestUserState?.stringValue
        }

        // Opens the contest's message board thread when thread_id is set, otherwise alerts.
        contestDetailsActionViewContestInfo?.onClick {
            contest.thread_id?.let { id->
                rvInfo.activity.gotoFragment(MessageBoardsFragment.newThreadInstance(id, rvInfo))
            } ?: run {
                alert("Details MB thread is not available for this contest")
            }
        }
    }

    /**
     * Gate for owner behavior in the lists, the see-more list types and the minimum contestants
     * row; always false in this class.
     */
    protected open val isOwner: Boolean
        get() = false

    /**
     * Owner and cohost are bound the same way and independently: each section is hidden when its
     * user is null, otherwise shown with avatar, snapicons, name and info, and a tap opens that
     * user's profile.
     */
    protected fun refreshOwnerUI() {
        val ownerUserResponse = contest.user
        val cohostUserResponse = contest.cohost
        if(ownerUserResponse == null) {
            contestDetailsUserInfoContainer?.visibility = View.GONE
        }
        else {
            contestDetailsUserInfoContainer?.let {
                it.visibility = View.VISIBLE
                it.onClick {
                    rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(ownerUserResponse, rvInfo))
                }
            }

            contestDetailsAvatar?.loadImg(ownerUserResponse.photo)
            contestDetailsSnapIconsView?.setSnapicons(ownerUserResponse.snapicons)

            contestDetailsUsername?.prepareForPremiumUser(ownerUserResponse)
            contestDetailsUserInfo?.prepareForUser(ownerUserResponse)
        }

        if(cohostUserResponse == null) {
            contestDetailsCohostInfoContainer?.visibility = View.GONE
        }
        else {
            contestDetailsCohostInfoContainer?.let {
                it.visibility = View.VISIBLE
                it.onClick {
                    rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(cohostUserResponse, rvInfo))
                }
            }

            contestDetailsCohostAvatar?.loadImg(cohostUserResponse.photo)
            contestDetailsCohostSnapIconsView?.setSnapicons(cohostUserResponse.snapicons)

            contestDetailsCohostUsername?.prepareForPremiumUser(cohostUserResponse)
            contestDetailsCohostInfo?.prepareForUser(cohostUserResponse)
        }
    }

    protected open fun refreshRoundUI() {
        val currentRound = contest.current_round
        // The deadline is derived from the current round and is shown only for an ACTIVE contest
        // whose round is active.
        val contestDeadline = contest.calculateRoundEnd(currentRound)

        //CONTEST INFO
        contestDetailsCurrentRoundContainer?.visibility = View.VISIBLE
        when(contest.getContestState()) {
            // With round_number 2 and active true the title reads "Round 2 Deadline"; an inactive
            // or null round hides the container.
            ContestState.ACTIVE -> {
                currentRound?.let { round->
                    if(round.active == true) {
                        contestDetailsDeadlineTitle?.text = "Round ${round.round_number} Deadline"
                        contestDetailsDeadlineDate?.text = contestDeadline?.formatDateExtended()

                    } else {
                        contestDetailsCurrentRoundContainer?.visibility = View.GONE
                    }
                } ?: run {
                    contestDetailsCurrentRoundContainer?.visibility = View.GONE
                }
            }
            // INACTIVE shows the start date instead; every other state hides the section.
            ContestState.INACTIVE -> {
                contestDetailsDeadlineTitle?.text = "Contest Starts"
                contestDetailsDeadlineDate?.text = contest.start_at?.formatDateExtended()
            }
            else -> {
                contestDetailsCurrentRoundContainer?.visibility = View.GONE
            }
        }

        // Only an explicit true gives "Yes", so a null flag reads "No".
        contestDetailsMultipleSubmissions?.text = if(contest.multiple_submissions == true) "Yes" else "No"
        contestDetailsNewRecordingsOnly?.text = if(contest.new_recordings_only == true) "Yes" else "No"
        contestDetailsAuditionRound?.text = if(contest.submit_recording == true) "Yes" else "No"
        // Shown only to owners of contests without an audition round, e.g. submit_recording null
        // in the owner fragment shows it and true hides it.
        contestDetailsMinimumContestantsContainer?.showOrHide(isOwner && contest.submit_recording != true)
        contestDetailsMinimumContestants?.text = contest.min_users?.toString()
    }

    /**
     * Reloads the contest and its rounds in two independent requests, both added to subscriptions.
     */
    override fun refreshData() {
        showOrHideProgress(true)
        val recordingIdToLoad = recordingIdToLoad
        // A pending recording ends the refresh early: the field is cleared first so the next call
        // fetches normally, then the player opens and no request is sent.
        if(recordingIdToLoad != null) {
            this.recordingIdToLoad = null
            rvInfo.activity.gotoFragment(PlayerFragment.newInstanceCandidacy(candidacyId, recordingIdToLoad))
            return
        }

        subscriptions.add(BackendManager.getContest(contest.contest_id ?: "").subscribe({ item ->
            showOrHideProgress(false)
            // Replaces the cached contest so the contest getter and every refresh below read the
            // server copy.
            _contest = item

            // Repeats the initContents steps except initUI and the rounds and playlists, which the
            // rounds request refreshes.
            refreshActionsUI()
            refreshOwnerUI()
            refreshRoundUI()
            refreshCandidaciesUI()
            refreshMembersUI()

        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))

        subscriptions.add(BackendManager.getContestRounds(contest.contest_id ?: "").subscribe({ item ->
            showOrHideProgress(false)
            // Stores the rounds so refreshRoundsAndPlaylistsUI can feed them and their playlists
            // to the two lists.
            roundsList = item

            refreshRoundsAndPlaylistsUI()

        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    /**
     * With needRecording true, opens the picker with its flag set and joins with the picked
     * recording; with false, joins without one.
     */
    internal fun tryToJoinContest(needRecording: Boolean) {
        if(needRecording) {
            showPickRecordingBottomPanel(contest, true) { recording->
                joinContest(recording)
            }
        } else {
            joinContest(null)
        }
    }

    private fun joinContest(recording: RecordingResponse?) {
        hideKeyboard()
        showOrHideProgress(true)

        subscriptions.add(BackendManager.joinContest(contest.contest_id ?: "", recording?.id).subscribe({ response ->
            showOrHideProgress(false)

            // Refreshes after any server response, whether or not the join succeeded, so the
            // action state is reloaded from the server.
            refreshData()

            // success must be exactly true; otherwise the server message is alerted and the panel
            // stays open, and the dialog text depends on whether a recording was sent.
            if(response.success == true) {
                showOrHideBottomPanel(false)
                if(recording != null) {
                    ContestsDialogsManager.showContestJoinedDialog("Audition Submitted!", "You will be notified once it's reviewed", childFragmentManager)

                } else {
                    ContestsDialogsManager.showContestJoinedDialog("Contest Joined!", "You will be notified when the first round starts", childFragmentManager)
                }

            } else {
                alert(response.message)
            }

        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    /**
     * Same picker as the join flow but with its flag false; the picked recording is passed to
     * submitRecording.
     */
    internal fun showSubmitRecordingPanel() {
        showPickRecordingBottomPanel(contest, false) { recording->
            submitRecording(recording)
        }
    }

    private fun submitRecording(recording: RecordingResponse) {
        hideKeyboard()
        showOrHideProgress(true)

        subscriptions.add(BackendManager.submitRecordingToContest(contest.contest_id ?: "", recording.id).subscribe({ response ->
            showOrHideProgress(false)

            // As with joining, the contest is refreshed after any response before success is
            // checked.
            refreshData()

            if(response.success == true) {
                showOrHideBottomPanel(false)
                ContestsDialogsManager.showRecordingSubmittedDialog("Your entry has been added to the Round Thread", childFragmentManager)

            } else {
                alert(response.message)
            }

        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    //views
    val contestDetailsRoundsRV:ContestRoundsRecyclerView? get() = view?.findViewById(R.id.contestDetailsRoundsRV)
    /**
     * Each of these getters runs findViewById on every access and yields null when the fragment
     * has no view, so the ?. calls above skip their work then.
     */
    val contestDetailsRoundsPlaylistsRV:ContestPlaylistsRecyclerView? get() = view?.findViewById(R.id.contestDetailsRoundsPlaylistsRV)
    val contestDetailsCandidaciesRV:ContestCandidaciesRecyclerView? get() = view?.findViewById(R.id.contestDetailsCandidaciesRV)
    val contestDetailsMembersRV:ContestParticipantsRecyclerView? get() = view?.findViewById(R.id.contestDetailsMembersRV)
    val contestDetailsNoActionsView: TextView? get() = view?.findViewById(R.id.contestDetailsNoActionsView)
    val contestDetailsAdminActions: View? get() = view?.findViewById(R.id.contestDetailsAdminActions)
    val contestDetailsCloseContest: View? get() = view?.findViewById(R.id.contestDetailsCloseContest)
    val contestDetailsRemoveCohost: View? get() = view?.findViewById(R.id.contestDetailsRemoveCohost)
    val contestDetailsTitleView: TextView? get() = view?.findViewById(R.id.contestDetailsTitleView)
    val contestDetailsDescriptionView: TextView? get() = view?.findViewById(R.id.contestDetailsDescriptionView)
    val contestDetailsActionsContainer: View? get() = view?.findViewById(R.id.contestDetailsActionsContainer)
    val contestDetailsActionButton: TextView? get() = view?.findViewById(R.id.contestDetailsActionButton)
    val contestDetailsActionViewContestInfo: View? get() = view?.findViewById(R.id.contestDetailsActionViewContestInfo)
    val contestDetailsUserInfoContainer: View? get() = view?.findViewById(R.id.contestDetailsUserInfoContainer)
    val contestDetailsAvatar: ImageView? get() = view?.findViewById(R.id.contestDetailsAvatar)
    val contestDetailsSnapIconsView: SnapIconsView? get() = view?.findViewById(R.id.contestDetailsSnapIconsView)
    val contestDetailsUsername: TextView? get() = view?.findViewById(R.id.contestDetailsUsername)
    val contestDetailsUserInfo: ViewGroup? get() = view?.findViewById(R.id.contestDetailsUserInfo)
    val contestDetailsCohostInfoContainer: ViewGroup? get() = view?.findViewById(R.id.contestDetailsCohostInfoContainer)
    val contestDetailsCohostAvatar: ImageView? get() = view?.findViewById(R.id.contestDetailsCohostAvatar)
    val contestDetailsCohostSnapIconsView: SnapIconsView? get() = view?.findViewById(R.id.contestDetailsCohostSnapIconsView)
    val contestDetailsCohostUsername: TextView? get() = view?.findViewById(R.id.contestDetailsCohostUsername)
    val contestDetailsCohostInfo: ViewGroup? get() = view?.findViewById(R.id.contestDetailsCohostInfo)

    val contestDetailsCurrentRoundContainer: ViewGroup? get() = view?.findViewById(R.id.contestDetailsCurrentRoundContainer)
    val contestDetailsDeadlineTitle: TextView? get() = view?.findViewById(R.id.contestDetailsDeadlineTitle)
    val contestDetailsDeadlineDate: TextView? get() = view?.findViewById(R.id.contestDetailsDeadlineDate)
    val contestDetailsMultipleSubmissions: TextView? get() = view?.findViewById(R.id.contestDetailsMultipleSubmissions)
    val contestDetailsNewRecordingsOnly: TextView? get() = view?.findViewById(R.id.contestDetailsNewRecordingsOnly)
    val contestDetailsAuditionRound: TextView? get() = view?.findViewById(R.id.contestDetailsAuditionRound)
    val contestDetailsMinimumContestants: TextView? get() = view?.findViewById(R.id.contestDetailsMinimumContestants)
    val contestDetailsMinimumContestantsContainer: View? get() = view?.findViewById(R.id.contestDetailsMinimumContestantsContainer)
}
