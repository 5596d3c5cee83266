/*
 * Shows one recording: a video or audio player whose height depends on device, orientation and
 * fullscreen state, a collapsible header with song, owners, stats and tags, an optional comments
 * web view and a bottom action panel. The fragment starts from a serialized recording, a contest
 * candidacy, or just ids; the cached record is later replaced by the result of fetchRecordingInfo,
 * which decides whether to rebuild the UI, start the player again or retry. The flags
 * isInfoLoaded, isFailedToLoad and isFailedToLoadDueToProcessing are shared by the fetch,
 * initPlayer and refreshedFailedUI and decide which of them run. Playback state survives
 * recreation through onSaveInstanceState and onCreate, and video is released on detach, on exit
 * transitions, or 1.5 s after stop unless a photo picker is opening.
 */
package com.ss.scenes.player

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.google.android.material.appbar.AppBarLayout
import com.mcxiaoke.koi.ext.cancelAll
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.RecorderActivity
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.body
import com.ss.common.extensions.count
import com.ss.common.extensions.delay
import com.ss.common.extensions.errorReason
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.httpCode
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadImgNullable
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.updateHeight
import com.ss.common.extensions.wrapIntoTags
import com.ss.common.layout.SnapIconsView
import com.ss.common.layout.player.ListenPlayerView
import com.ss.common.layout.player.PlayerPlaybackState
import com.ss.common.share.SharingManager
import com.ss.common.share.items.RecordingShareItem
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.base.FragmentTransitionListener
import com.ss.scenes.base.KeyboardListenerFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.ScreenLockListener
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.blocking.manager.BlockingDialogsManager
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.player.web.CommentsWebViewManager
import com.ss.scenes.playlists.showAddPlaylistBottomPanel
import com.ss.scenes.profile.MyRecordsDetailsFragment
import com.ss.scenes.report.ReportRecordingFragment
import com.ss.scenes.user.UserProfileFragment
import khronos.toString as khronosToString
import kotlin.math.min

/**
 * Hosts the player screen and also handles keyboard resizes, picked photos, transition exits and
 * screen locks forwarded by the hosting activity.
 */
class PlayerFragment : BaseMainFragment(), KeyboardListenerFragment, PhotoPickerFragment,
    FragmentTransitionListener, ScreenLockListener {

    companion object {
        /**
         * Argument keys: a screen is built from a full recording, a recording id plus privacy
         * flag, a candidacy object, or a candidacy id plus recording id; the getters below read
         * whichever is present.
         */
        const val ARG_RECORD = "arg_record"
        const val ARG_RECORD_IS_USER_RECORDING = "arg_record_is_user_recording"
        const val ARG_RECORD_ID = "arg_record_id"
        const val ARG_CANDIDACY = "arg_candidacy"
        const val ARG_CANDIDACY_ID = "arg_candidacy_id"
        /**
         * Key under which the player's fullscreen flag, playing flag and position are saved across
         * recreation.
         */
        private const val PLAYER_PLAYBACK_STATE = "PLAYER_PLAYBACK_STATE"

        /**
         * Serializes the whole recording so the header and player can be built before any network
         * call.
         */
        fun newInstance(
            record: RecordingResponse? = null,
            rvInfoInherited: _BaseRecyclerView.RVInfo? = null
        ): PlayerFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_RECORD, record)
            return PlayerFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = bundle
            }
        }

        /**
         * Returns null when no id is given, so callers can chain this with safe calls instead of
         * checking the id first.
         */
        fun newInstance(
            recordId: Int?,
            isPrivate: Boolean = false,
            rvInfoInherited: _BaseRecyclerView.RVInfo? = null
        ): PlayerFragment? {
            // Without an id, recordId could not be resolved later, so no fragment is created.
            recordId ?: return null
            val bundle = Bundle()
            bundle.putInt(ARG_RECORD_ID, recordId)
            bundle.putBoolean(ARG_RECORD_IS_USER_RECORDING, isPrivate)
            return PlayerFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = bundle
            }
        }

        /**
         * Both ids are required: the candidacy id drives the invite buttons and the record id
         * drives the fetch.
         */
        fun newInstanceCandidacy(candidacyId: String?, recordId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): PlayerFragment? {
            candidacyId ?: return null
            recordId ?: return null
            val bundle = Bundle()
            bundle.putString(ARG_CANDIDACY_ID, candidacyId)
            bundle.putInt(ARG_RECORD_ID, recordId)
            return PlayerFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = bundle
            }
        }

        /**
         * The candidacy's embedded recording is used as the initial record by the record getter.
         */
        fun newInstanceCandidacy(candidacy: ContestCandidacyResponse? = null, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): PlayerFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_CANDIDACY, candidacy)
            return PlayerFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = bundle
            }
        }
    }

    override val isWeakSubscriptions: Boolean = true

    /**
     * Backing field filled lazily from arguments and then overwritten by each successful or 403
     * fetch, so all later reads see the server copy.
     */
    private var _record: RecordingResponse? = null
    val record: RecordingResponse?
        get() {
            /**
             * Lookup order: serialized recording argument first, then the recording inside a
             * candidacy argument; stays null when only ids were passed, which is how
             * fetchRecordingInfo tells a first load from a refresh.
             */
            if (_record == null) {
                _record = arguments?.getSerializable(ARG_RECORD) as? RecordingResponse
                if (_record == null) {
                    _record = contestCandidacy?.recording
                }
            }
            return _record
        }

    /**
     * Cached once; later changes to the record do not change it.
     */
    private var _recordId: Int? = null
    val recordId: Int
        get() {
            if (_recordId == null) {
                // Prefers the record's id; otherwise reads ARG_RECORD_ID, where Bundle.getInt
                // yields 0 if the key is absent.
                _recordId = record?.id ?: arguments?.getInt(ARG_RECORD_ID)
            }
            return _recordId!!
        }

    private var _isUserRecording: Boolean? = null
    val isUserRecording: Boolean
        get() {
            // Taken from the record when known, else from the privacy argument, which
            // Bundle.getBoolean defaults to false.
            if (_isUserRecording == null) {
                _isUserRecording =
                    record?.isUserRecording ?: arguments?.getBoolean(ARG_RECORD_IS_USER_RECORDING, false)
            }
            return _isUserRecording!!
        }

    /**
     * Read from arguments on each access while still null, then cached.
     */
    private var _contestCandidacy: ContestCandidacyResponse? = null
    val contestCandidacy: ContestCandidacyResponse?
        get() {
            if (_contestCandidacy == null) {
                _contestCandidacy = arguments?.getSerializable(ARG_CANDIDACY) as? ContestCandidacyResponse
            }
            return _contestCandidacy
        }

    /**
     * Only set by the newInstanceCandidacy overload that takes ids; updateCandidacyUI falls back
     * to it when no candidacy object exists.
     */
    val candidacyId: String? by lazy {
        arguments?.getString(ARG_CANDIDACY_ID)
    }
    /**
     * Toggled by the fullscreen button and by back presses; restored from saved state in onCreate
     * before the UI is built.
     */
    private var isFullscreenMode: Boolean = false
    /**
     * True once the server copy has been received, or immediately when the current user owns the
     * record; gates player start in initContents and the about section.
     */
    private var isInfoLoaded: Boolean = false
    /**
     * Set when the server answers 403 and its body is used as the record; shows the failure
     * overlay.
     */
    internal var isFailedToLoad = false
    /**
     * Set on a 404, treated as a recording still being processed; makes initPlayer return early
     * and triggers a retry every 5 s.
     */
    private var isFailedToLoadDueToProcessing = false
    /**
     * Saved playback state waiting to be handed to the next initPlayer call; cleared right after
     * use so later restarts begin fresh.
     */
    private var restorePlayerPlaybackState: PlayerPlaybackState? = null
    /**
     * Tracks whether the collapsed-header colors are applied, so initCollapsableActionBar runs
     * only when the state flips.
     */
    private var isToolbarTitleVisible = false
    /**
     * Set when a photo picker is launched so that the stop it causes does not schedule video
     * release.
     */
    private var pickerWillOpen = false

    /**
     * Created by initCommentsSection; receives keyboard resizes and picked photos, and is released
     * in onDetach.
     */
    private var webViewManager: CommentsWebViewManager? = null

    private val song: SongResponse?
        get() = record?.song

    /**
     * Each view getter looks the view up again on every access and yields null while no view
     * exists, so calls made after the view is gone do nothing.
     */
    val appbar: AppBarLayout?
        get() = view?.findViewById(R.id.appbar)

    val playerBackButton: ImageView?
        get() = view?.findViewById(R.id.playerBackButton)

    val playerFullscreenButton: ImageView?
        get() = view?.findViewById(R.id.playerFullscreenButton)

    val listenPlayer: ListenPlayerView?
        get() = view?.findViewById(R.id.listenPlayer)

    val commentsSection: View?
        get() = view?.findViewById(R.id.commentsSection)

    val commentsProgress: View?
        get() = view?.findViewById(R.id.commentsProgress)

    val commentsWebView: WebView?
        get() = view?.findViewById(R.id.commentsWebView)

    val playerCommentsContainer: NestedScrollView?
        get() = view?.findViewById(R.id.playerCommentsContainer)

    val listenPlayerOverlay: View?
        get() = view?.findViewById(R.id.listenPlayerOverlay)

    val songTitleContainer: View?
        get() = view?.findViewById(R.id.songTitleContainer)

    val songSubtitleView: TextView?
        get() = view?.findViewById(R.id.songSubtitleView)

    val songTitleView: TextView?
        get() = view?.findViewById(R.id.songTitleView)

    val recordingDuetBadge: TextView?
        get() = view?.findViewById(R.id.recordingDuetBadge)

    val recordingJamBadge: TextView?
        get() = view?.findViewById(R.id.recordingJamBadge)

    val dotsIconView: View?
        get() = view?.findViewById(R.id.dotsIconView)

    val userInfoContainerView: View?
        get() = view?.findViewById(R.id.userInfoContainerView)

    val aboutMemberAvatarView: ImageView?
        get() = view?.findViewById(R.id.aboutMemberAvatarView)

    val aboutMemberSnapIconsView: SnapIconsView?
        get() = view?.findViewById(R.id.aboutMemberSnapIconsView)

    val aboutMemberTitleView: TextView?
        get() = view?.findViewById(R.id.aboutMemberTitleView)

    val aboutRecordingContainer: View?
        get() = view?.findViewById(R.id.aboutRecordingContainer)

    val aboutRecordingWebView: WebView?
        get() = view?.findViewById(R.id.aboutRecordingWebView)

    val aboutMemberContainer: View?
        get() = view?.findViewById(R.id.aboutMemberContainer)

    val recordingTags: TagContainerLayout?
        get() = view?.findViewById(R.id.recordingTags)

    val recordingLeaveReactionsContainer: View?
        get() = view?.findViewById(R.id.recordingLeaveReactionsContainer)

    val uploadTime: TextView?
        get() = view?.findViewById(R.id.uploadTime)

    val lovedCountView: TextView?
        get() = view?.findViewById(R.id.lovedCountView)

    val commentsCountView: TextView?
        get() = view?.findViewById(R.id.commentsCountView)

    val viewsCountView: TextView?
        get() = view?.findViewById(R.id.viewsCountView)

    val lovedCounterContainer: View?
        get() = view?.findViewById(R.id.lovedCounterContainer)

    val commentsCounterContainer: View?
        get() = view?.findViewById(R.id.commentsCounterContainer)

    val viewsCounterContainer: View?
        get() = view?.findViewById(R.id.viewsCounterContainer)

    val privacyLevelIcon: ImageView?
        get() = view?.findViewById(R.id.privacyLevelIcon)

    val privacyLevelIcIcon: View?
        get() = view?.findViewById(R.id.privacyLevelIcIcon)

    val privacyLevelContestIcon: View?
        get() = view?.findViewById(R.id.privacyLevelContestIcon)

    val inviteContentContainer: View?
        get() = view?.findViewById(R.id.inviteContentContainer)

    val inviteAcceptView: View?
        get() = view?.findViewById(R.id.inviteAcceptView)

    val inviteDeclineView: View?
        get() = view?.findViewById(R.id.inviteDeclineView)

    val profileSectionContainer: ViewGroup?
        get() = view?.findViewById(R.id.profileSectionContainer)

    val lovedView: ImageView?
        get() = view?.findViewById(R.id.lovedView)

    /**
     * Retry action posted by scheduleNextLoadTry while a recording is still processing.
     */
    private val tryToLoadRunnable: Runnable by lazy {
        Runnable { fetchRecordingInfo() }
    }

    /**
     * Applies the header colors for the current state and re-applies them whenever the app bar
     * crosses the collapse threshold.
     */
    override fun initActionBar() {
        initCollapsableActionBar()
        appbar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            onOffsetChanged(appBarLayout, verticalOffset)
        })
    }

    /**
     * Example: while the header is expanded (title hidden) the status bar gets ss_space_dark and
     * the back and fullscreen buttons are tinted white; once collapsed it uses ss_gray_light and
     * black tint.
     */
    private fun initCollapsableActionBar() {
        var statusBarRes = R.color.ss_black
        var actionBarRes = R.color.ss_gray_light
        if (!isToolbarTitleVisible) {
            statusBarRes = R.color.ss_white
            actionBarRes = R.color.ss_space_dark
        }

        context?.also {
            val mainActivity = rvInfo.mainActivity
            mainActivity.changeStatusbarColor(actionBarRes)

            val color = ContextCompat.getColor(it, statusBarRes)
            playerBackButton?.setColorFilter(color)
            playerFullscreenButton?.setColorFilter(color)
        }
    }

    override fun isWebViewContainer(): Boolean = true

    /**
     * The progress indicator is shown only when nothing can be drawn yet; with a known record the
     * screen stays visible while it refreshes.
     */
    override fun refreshData() {
        if (record == null) {
            showOrHideProgress(true)
        }
        fetchRecordingInfo()
    }

    /**
     * Loads the recording and picks what to rebuild from state captured before the new record is
     * stored: whether a record existed, whether info was loaded, and whether the media uri
     * changed.
     */
    private fun fetchRecordingInfo() {
        logd("tryToLoadRecording", "try to load recording")
        subscriptions.add(BackendManager.getRecording(recordId, isUserRecording).subscribe({
            showOrHideProgress(false)

            // These must be read before _record is replaced below, since they compare the old
            // record with the new one.
            val isRefreshUI = record != null
            val wasInfoLoaded = isInfoLoaded
            val wasUriChanged = record?.uri != it.uri
            isInfoLoaded = true

            _record = it

            initUI()

            updateCommentsSection()

            logd("tryToLoadRecording", "recording loaded")
            // First load with only ids: the player and comments have never been built, so both are
            // created now.
            if (!isRefreshUI) {
                try {
                    initPlayer()
                    initCommentsSection()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (isFailedToLoadDueToProcessing) {
                isFailedToLoadDueToProcessing = false
                try {
                    initPlayer()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                subscriptions.add(delay(5_000) { fetchRecordingInfo() })
            } else if (wasUriChanged || !wasInfoLoaded) {
                logd("tryToLoadRecording", "load with new uri")
                try {
                    initPlayer()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }, {
            // Error branches are tried in order: blocked user, nothing to show at all, 403 with a
            // usable body, 404 processing, known not-found codes, repeated failure, and finally
            // playing the record already held.
            showOrHideProgress(false)
            it.printStackTrace()
            val isRefreshUI = record != null
            logd("tryToLoadRecording", "failed to load recording ${it.localizedMessage}")

            if (it.errorReason() == ErrorReason.Blocked) {
                BlockingDialogsManager.showBlockedUserRecordingPopup(
                    childFragmentManager, true
                )
            } else if (!isRefreshUI) {
                alert("Failed to load recording's info")
                rvInfo.activity.forceBackPressed()
            } else if (it.httpCode() == 403) {
                isFailedToLoad = true
                // handle fetch with error
                _record = it.body()
                isInfoLoaded = true
                initUI()
                updateCommentsSection()
                try {
                    initPlayer()
                    initCommentsSection()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (it.httpCode() == 404) {
                // Treated as still processing: flag set so initPlayer refuses to start, next
                // attempt scheduled in 5 s, and the player switched to its error look.
                isFailedToLoadDueToProcessing = true
                scheduleNextLoadTry()
                refreshedFailedUI()
            } else if (checkIfRecordingIsNotFound(it)) {
                this.showRecordingNotFoundErrorDialog()
            } else if (isActive() && (isFailedToLoad || isFailedToLoadDueToProcessing)) {
                alert(it.localizedMessage)
            } else if (isActive()) {

                // Any other error with a record already held from arguments: play that record as
                // it is.
                initPlayer()
            }
        }))
    }

    /**
     * Not found means the HTTP code is one of Constants.HTTP_CODES_RECORDING_NOT_FOUND and the
     * error body is missing or carries id 0; elvis binds tighter than ==, so the check is (res?.id
     * ?: 0) == 0.
     */
    private fun checkIfRecordingIsNotFound(e: Throwable): Boolean {
        val res: RecordingResponse? = e.body()
        val isResponseIdZero = res?.id ?: 0 == 0
        val httpCode = e.httpCode()
        val isHttpCodeMatchToNotFound = Constants.HTTP_CODES_RECORDING_NOT_FOUND.any { it == httpCode }
        return isHttpCodeMatchToNotFound && isResponseIdZero
    }

    /**
     * Does nothing without a media uri or while the recording is processing; otherwise refreshes
     * the overlay and hands the uri, autoplay preference, audio-only flag and any saved playback
     * state to the player view.
     */
    internal fun initPlayer() {
        logd("tryToLoadRecording", "try to init player")
        val uri = record?.uri ?: return
        val audioOnly = record?.isAudioOnly == true
        if (isFailedToLoadDueToProcessing) {
            return
        }

        refreshedFailedUI()

        logd("tryToLoadRecording", "succeed to init player $uri")
        listenPlayer?.also {
            it.isAutoPlayEnabled = Pref.autoPlayEnabled
            it.isAudioOnly = audioOnly
            // A new events handler is attached on every call, so the player always reports to this
            // fragment's current state.
            it.eventsListener = PlayerEventsHandler(it, this)
            it.initPlayer(uri, restorePlayerPlaybackState)
            restorePlayerPlaybackState = null
        }
    }

    /**
     * Hides the section when comments are disallowed or unknown; otherwise builds a new web view
     * manager wired to photo picking and load failure, loads comments for recordId and sizes it to
     * the content view height.
     */
    internal fun initCommentsSection() {
        if (record?.allow_comments != true) {
            commentsSection?.visibility = View.GONE
            return
        } else {
            commentsSection?.visibility = View.VISIBLE
            commentsProgress?.visibility = View.VISIBLE

            val manager = CommentsWebViewManager(
                commentsWebView,
                playerCommentsContainer,
                commentsProgress,
                appbar,
                this,
                object : PhotoPicker {
                    override fun selectExistingPhoto() {
                        openPhotoPicker(false)
                    }

                    override fun takeNewPhoto() {
                        openPhotoPicker(true)
                    }
                },
                object : WebViewListener {
                    // On a failed load the web view is hidden while the progress view stays
                    // visible.
                    override fun onLoadFailed() {
                        commentsWebView?.visibility = View.GONE
                        commentsProgress?.visibility = View.VISIBLE
                    }
                }
            )

            manager.configureWebView()

            manager.loadCommentsUrl(recordId)

            // Initial sizing assumes the keyboard is hidden; later keyboard changes arrive through
            // onKeyboardStateChange. A missing activity gives height 0.
            manager.onScreenResize(activity?.findViewById<ViewGroup>(android.R.id.content)?.height ?: 0, false)
            webViewManager = manager
        }
    }

    /**
     * The flag is set before launching so that onStop, which the picker causes, skips the delayed
     * video release.
     */
    private fun openPhotoPicker(isTakePhoto: Boolean) {
        pickerWillOpen = true
        if (this.activity is PhotoPickerActivity) {
            (this.activity as? PhotoPickerActivity)?.getPhoto(isTakePhoto)
        }
    }

    /**
     * Only toggles visibility; does not rebuild the web view, so a fetch that changes
     * allow_comments after the first build only shows or hides the existing section.
     */
    internal fun updateCommentsSection() {
        commentsSection?.showOrHide(record?.allow_comments == true)
    }

    /**
     * Builds the UI from the record passed in arguments; the player starts here only when the
     * current user owns it, otherwise it waits for fetchRecordingInfo. The play is reported to the
     * backend and its result ignored apart from logging.
     */
    override fun initContents() {
        if (record?.ownerUser?.isCurrent() == true) {
            isInfoLoaded = true
        }
        initUI()
        if (isInfoLoaded) {
            initPlayer()
        }
        initCommentsSection()

        subscriptions.add(
            BackendManager.playRecording(recordId).subscribe(
                { },
                { it.printStackTrace() })
        )
    }

    /**
     * Stores fullscreen mode, playing flag and current position so a recreated fragment resumes
     * where it was.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(PLAYER_PLAYBACK_STATE, preparePlayerState())
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // The saved state is applied later by initPlayer and initPlayerUi, which read the
            // fields set by restorePlayerState.
            val state = savedInstanceState.getSerializable(PLAYER_PLAYBACK_STATE) as? PlayerPlaybackState
            if (state != null) {
                restorePlayerState(state)
            }
        }
    }

    /**
     * Position falls back to 0 and playing to false when the player view is gone.
     */
    private fun preparePlayerState(): PlayerPlaybackState{
        return PlayerPlaybackState(
            isFullscreenMode,
            listenPlayer?.isPlaying == true,
            listenPlayer?.currentPosition() ?: 0)
    }

    private fun restorePlayerState(playerPlaybackState: PlayerPlaybackState) {
        isFullscreenMode = playerPlaybackState.isFullScreen
        restorePlayerPlaybackState = playerPlaybackState
    }

    private val tryToLoadHandler: Handler by lazy {
        Handler()
    }

    private fun scheduleNextLoadTry() {
        // Removing pending posts first keeps at most one retry queued, even if several 404
        // responses arrive close together.
        tryToLoadHandler.cancelAll()
        tryToLoadHandler.postDelayed(tryToLoadRunnable, 5_000)
    }

    /**
     * Posted 1.5 s after stop and removed in onResume, so a quick return does not reload the
     * video.
     */
    private val releaseRunnable = Runnable { releasePlayerVideos() }

    private val releaseHandler = Handler()

    /**
     * The overlay is visible for either failure kind; only the processing case also puts the
     * player into its error state.
     */
    internal fun refreshedFailedUI() {
        listenPlayerOverlay?.showOrHide(isFailedToLoad || isFailedToLoadDueToProcessing)
        if (isFailedToLoadDueToProcessing) {
            listenPlayer?.error()
        }
    }

    /**
     * Both the profile row and the avatar open the user's profile; the divider is hidden for the
     * last user so the list ends without a trailing line.
     */
    private fun initUserUI(userSection: View, user: UserResponse, isLast: Boolean) {
        userSection.findViewById<View>(R.id.profileContainer)?.onClick {
            rvInfo.activity.gotoFragment(
                UserProfileFragment.newInstance(user, rvInfo)
            )
        }
        userSection.findViewById<View>(R.id.memberAvatarView)?.onClick {
            rvInfo.activity.gotoFragment(
                UserProfileFragment.newInstance(user, rvInfo)
            )
        }
        userSection.findViewById<ImageView>(R.id.memberAvatarView).loadImg(user.photo)
        userSection.findViewById<SnapIconsView>(R.id.memberSnapIconsView).setSnapicons(user.snapicons)
        userSection.findViewById<TextView>(R.id.titleView).prepareForPremiumUser(user)
        userSection.findViewById<View>(R.id.userInfoContainerView).prepareForUser(user)
        userSection.findViewById<View>(R.id.itemDividerView).showOrHide(!isLast)
    }

    /**
     * Rebuilds every header part from the current record; it runs both on first display and after
     * each fetch, so each step replaces earlier content or listeners instead of adding to them.
     */
    private fun initUI() {
        record ?: return

        val aboutRecording = rvInfo.activity.getViewHeightCompat()

        updateUserUI()
        updateCandidacyUI()
        updateRecordingStatsUI()

        // Opens the list of recordings for the same song; the title is song title and artist, e.g.
        // "Song - Artist", using artist_name before artist.name.
        songTitleContainer?.onClick {
            rvInfo.activity.gotoFragment(
                ItemsListFragment.newInstance(
                    ItemsListData(
                        itemsType = ItemsType.Recordings,
                        query = "{\"song_id\":${song?.id}}",
                        title = song?.title + " - " + (song?.artist_name
                                ?: song?.artist?.name)
                    ),
                    rvInfo
                )
            )
        }

        songSubtitleView?.onClick(ArtistProfileClickListener(record!!,this))

        songTitleView?.text = song?.title
        songSubtitleView?.text = song?.artist_name ?: song?.artist?.name

        recordingDuetBadge?.prepareDuetTagForRecording(record!!)
        recordingJamBadge?.prepareJamTagForRecording(record!!)

        // Opens the player bottom panel and, if the panel container is returned, fills in its
        // options for this record.
        dotsIconView?.onClick {
            hideKeyboard()
            showOrHideBottomPanel(true, bottomPanelType = BottomPanelType.Player)
                ?.also { bottomPanelContainer ->
                    onBottomPanelShow(bottomPanelContainer)
                }
        }

        // about member
        record?.ownerUser?.also { user ->
            aboutMemberContainer?.also {
                userInfoContainerView?.prepareForUser(user)
            }
            aboutMemberAvatarView?.loadImg(user.photo)
            aboutMemberSnapIconsView?.setSnapicons(user.snapicons)
            aboutMemberTitleView?.also {
                it.prepareForPremiumUser(user)
            }
            /**
             * Before the server copy arrives the about block stays hidden, so it never flashes
             * with data that the fetch may replace.
             */
            if (isInfoLoaded) {
                aboutRecordingContainer?.showOrHide(record?.info.isNullOrEmpty().not())
            } else {
                aboutRecordingContainer?.visibility = View.GONE
            }
            aboutRecordingWebView?.also {
                it.showOrHide(record?.info.isNullOrEmpty().not())
                // The web view gets the info wrapped into tags, or an empty page when there is
                // none.
                it.loadData(record?.info?.wrapIntoTags() ?: "", "text/html; charset=UTF-8", null)
            }
            aboutMemberContainer?.onClick {
                rvInfo.activity.gotoFragment(
                    UserProfileFragment.newInstance(user, rvInfo)
                )
            }
        }

        recordingTags?.also {
            it.setTagTypeface(FontsManager.boldFont.value)
            it.setTags(record?.hashtagTagsList ?: listOf())
            // Hidden only when the record has no tag list; the click handler opens a tag search,
            // the other tag events are ignored.
            it.showOrHide(record?.hashtagTagsList != null)
            it.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagClick(position: Int, text: String?) {
                    onRecordingTagClick(position, text ?: return)
                }

                override fun onSelectedTagDrag(position: Int, text: String?) {

                }

                override fun onTagCrossClick(position: Int) {

                }

                override fun onTagLongClick(position: Int, text: String?) {

                }
            })
        }

        playerBackButton?.onClick {
            activity?.onBackPressed()
        }
        playerFullscreenButton?.onClick {
            toggleFullscreenMode()
        }

        // Refreshes the love icon and counter without animation, since this runs on every UI
        // rebuild rather than on a user action.
        onLovedChanged(false)
        initReactionsPanel()

        // The leave-reactions block is always hidden here.
        recordingLeaveReactionsContainer?.showOrHide(false)

        initPlayerUi()

        // Runs last so the failure overlay reflects flags set by the fetch that triggered this
        // rebuild.
        refreshedFailedUI()
    }

    /**
     * Stats default to 0 when absent; each counter is hidden only when its allow flag is
     * explicitly false, so a missing flag keeps it visible.
     */
    private fun updateRecordingStatsUI() {
        val record = this.record ?: return
        // Example output of this pattern: "Mar 5, 2021 4:07 PM".
        uploadTime?.text = record.created_at?.khronosToString("MMM d, yyyy h:mm a")
        lovedCountView?.text = (record.stats?.love ?: 0).count(1)
        commentsCountView?.text = (record.stats?.comments ?: 0).count(1)
        viewsCountView?.text = (record.stats?.views ?: 0).count(1)

        lovedCounterContainer?.showOrHide(record.allow_loves != false)
        commentsCounterContainer?.showOrHide(record.allow_comments != false)
        viewsCounterContainer?.showOrHide(record.track_views != false)

        privacyLevelIcon?.loadImgNullable(record.getPrivacyIcon, true)
        privacyLevelIcIcon?.showOrHide(record.isSharedWithIc)
        privacyLevelContestIcon?.showOrHide(record.isSharedWithContest)
    }

    /**
     * The invite block appears only when a candidacy id is known, from the candidacy object or
     * from the id argument; accept and decline both resolve that same id.
     */
    private fun updateCandidacyUI() {
        val candidacyId = this.contestCandidacy?.id ?: this.candidacyId
        if (candidacyId == null) {
            inviteContentContainer?.visibility = View.GONE
            return
        } else {
            inviteContentContainer?.visibility = View.VISIBLE
        }

        inviteAcceptView?.onClick {
            resolveInvite(candidacyId, true)
        }

        inviteDeclineView?.onClick {
            resolveInvite(candidacyId, false)
        }
    }

    /**
     * Fullscreen expands the app bar, scrolls comments to the top, blocks dragging and nested
     * scrolling so the header cannot collapse, and makes the player fill the screen; otherwise the
     * player takes the computed height.
     */
    private fun initPlayerUi(animated: Boolean = false) {
        appbar?.also {
            if (isFullscreenMode) {
                it.setExpanded(true, animated)
                playerCommentsContainer?.scrollTo(0, 0)
            }
            val lp = it.layoutParams as CoordinatorLayout.LayoutParams
            // A default behavior is created when the layout has none, because the drag callback
            // can only be set on an AppBarLayout.Behavior.
            if (lp.behavior == null) {
                lp.behavior = AppBarLayout.Behavior()
            }
            (lp.behavior as AppBarLayout.Behavior).setDragCallback(object :
                AppBarLayout.Behavior.DragCallback() {
                // Checked on each drag, so toggling fullscreen takes effect without reinstalling
                // the callback.
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return !isFullscreenMode
                }
            })
        }
        playerCommentsContainer?.also {
            ViewCompat.setNestedScrollingEnabled(it, !isFullscreenMode)
        }

        val activeHeight = rvInfo.activity.getFullscreenViewHeight()
        listenPlayer?.updateHeight(
            if (!isFullscreenMode) calculatePlayerViewHeight() else activeHeight,
            animated
        )
    }

    /**
     * Landscape means height below width. Examples: phone portrait 1080x2000 gives 1080 (square);
     * phone landscape 2000x1000 gives 800 (80 %); tablet portrait 1200x2000 gives min(900, 1200) =
     * 900; tablet landscape 1920x1200 gives 780 (65 %).
     */
    private fun calculatePlayerViewHeight(): Int {
        val activeHeight = rvInfo.activity.getFullscreenViewHeight()
        val width = rvInfo.activity.getViewWidthCompat()

        val isTablet = resources.getBoolean(R.bool.isTablet)
        val isLandscape = activeHeight < width
        return if (isTablet) {
            if (!isLandscape) {
                min((activeHeight * 0.45).toInt(), width)
            } else {
                (activeHeight * 0.65).toInt()
            }
        } else {
            if (!isLandscape) {
                width
            } else {
                (activeHeight * 0.8).toInt()
            }
        }
    }

    private fun toggleFullscreenMode() {
        isFullscreenMode = !isFullscreenMode
        initPlayerUi(true)
    }

    /**
     * Back first leaves fullscreen and reports the press as handled; only a second press lets
     * navigation continue.
     */
    override fun onBack(): Boolean {
        if (isFullscreenMode) {
            toggleFullscreenMode()
            return true
        }

        return false
    }

    /**
     * Existing sections are removed first so repeated initUI calls do not stack duplicate user
     * rows.
     */
    private fun updateUserUI() {
        profileSectionContainer?.also { container ->
            container.removeAllViews()
            record?.filteredUsers?.also {
                val lastIndex = it.lastIndex
                for ((index, user) in it.withIndex()) {
                    val userSection = container.inflate(R.layout.item_player_user_profile)
                    container.addView(userSection)
                    initUserUI(userSection, user, index == lastIndex)
                }
            }
        }
    }

    private fun onRecordingTagClick(position: Int, text: String) {
        rvInfo.activity.gotoFragment(
            ItemsListFragment.newInstance(
                ItemsListData(itemsType = ItemsType.TagsRecordings, searchText = text),
                rvInfo
            )
        )
    }

    /**
     * Both buttons close the screen, since the recording cannot be shown yet.
     */
    internal fun showProcessingErrorDialog() {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oh! Oh!"
            contentText = "Taking too long, come back in a bit"
            isCancelButtonVisible = false
            onCancelClickListener = View.OnClickListener {
                this@PlayerFragment.rvInfo.activity.onBackPressed()
            }
            onOkClickListener = View.OnClickListener {
                this@PlayerFragment.rvInfo.activity.onBackPressed()
            }
            show(this@PlayerFragment.childFragmentManager, null)
        }
    }

    private fun showRecordingNotFoundErrorDialog() {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oh! Oh!"
            contentText = "Recording not found.\u201d"
            isCancelButtonVisible = false
            onCancelClickListener = View.OnClickListener {
                this@PlayerFragment.rvInfo.activity.onBackPressed()
            }
            onOkClickListener = View.OnClickListener {
                this@PlayerFragment.rvInfo.activity.onBackPressed()
            }
            show(this@PlayerFragment.childFragmentManager, null)
        }
    }

    /**
     * Fills the shared bottom panel for this record: each option is shown or hidden from the
     * record's state and wired to its action; a song with unknown availability counts as
     * available.
     */
    private fun onBottomPanelShow(bottomPanelContainer: View) {
        record?.also { savedRecord ->
            val adminActions = bottomPanelContainer.findViewById<View>(R.id.recording_bottom_privacy_options)
            adminActions?.also {
                val isCurrent = savedRecord.ownerUser?.isCurrent() == true
                it.showOrHide(isCurrent)
                it.onClick {
                    rvInfo.activity.showOrHideBottomPanel(false)
                    rvInfo.activity.gotoFragment(MyRecordsDetailsFragment.newInstance(savedRecord, rvInfo))
                }
            }
            val itemSing = bottomPanelContainer.findViewById<View>(R.id.player_bottom_sing)
            itemSing.showOrHide(!(song?.available == false))
            itemSing.onClick {
                showOrHideBottomPanel(false)
                savedRecord.song?.also { song ->
                    rvInfo.activity.gotoActivity(RecorderActivity.newInstance(rvInfo.activity, song))
                }
            }
            val itemDuetJam = bottomPanelContainer.findViewById<View>(R.id.player_bottom_duet_jam)
            /**
             * Duet or jam needs the record to allow recording with it and the song not marked
             * unavailable.
             */
            val canRecordDuetJam = savedRecord.canRecordWith && !(savedRecord.song?.available == false)
            itemDuetJam.showOrHide(canRecordDuetJam)
            itemDuetJam.onClick {
                logd("BottomPanel", "Click on player_bottom_duet_jam")
                showOrHideBottomPanel(false)
                rvInfo.activity.gotoActivity(RecorderActivity.newInstanceForRecording(rvInfo.activity, savedRecord))
            }
            val itemAddToFavorites = bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_favorite)
            /**
             * Exactly one of add and remove favorite is visible, chosen by the current favorited
             * flag, and both call the same toggle.
             */
            itemAddToFavorites.showOrHide(savedRecord.favorited != true)
            itemAddToFavorites.onClick {
                changeIsFavoriteForRecording()
            }
            val itemRemoveFromFavorites = bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_favorite)
            itemRemoveFromFavorites.showOrHide(savedRecord.favorited == true)
            itemRemoveFromFavorites.onClick {
                changeIsFavoriteForRecording()
            }
            /**
             * Notify options are offered only for another user's recording; which one shows
             * depends on whether notifications are already on.
             */
            val notifyWhenSing = savedRecord.ownerUser
            bottomPanelContainer.findViewById<View>(R.id.player_bottom_notify_when_sing)?.also {
                it.showOrHide(notifyWhenSing != null && notifyWhenSing.notified != true && !notifyWhenSing.isCurrent())
                it.onClick {
                    changeIsSubscribedOnUser()
                }
            }
            bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_notify_when_sing)?.also {
                it.showOrHide(notifyWhenSing?.notified == true && notifyWhenSing?.isCurrent() != true)
                it.onClick {
                    changeIsSubscribedOnUser()
                }
            }
            /**
             * Gift sending only needs an owner; the owner's own recording still shows it.
             */
            val itemSendGift = bottomPanelContainer.findViewById<View>(R.id.player_bottom_send_gift)
            itemSendGift?.also {
                it.showOrHide(notifyWhenSing != null)
                it.onClick {
                    showOrHideBottomPanel(false)
                    PaymentDialogsManager.showDistributeDialog(
                        childFragmentManager,
                        notifyWhenSing
                    )
                }
            }

            bottomPanelContainer.findViewById<View>(R.id.player_bottom_add_to_playlist)?.onClick {
                rvInfo.activity.showOrHideBottomPanel(false, false)
                showAddPlaylistBottomPanel(
                    savedRecord,
                    EmptyAction
                )
            }

            /**
             * Removing from a playlist does not apply on this screen, so that option is always
             * hidden.
             */
            bottomPanelContainer.findViewById<View>(R.id.player_bottom_remove_from_playlist)
                .visibility = View.GONE
            val shareItem = RecordingShareItem(savedRecord)
            bottomPanelContainer.findViewById<View>(R.id.player_bottom_share).also {
                it.showOrHide(shareItem.isSharingAvailable())
                it.onClick {
                    SharingManager.showSharePanel(
                        this,
                        shareItem
                    )
                }
            }
            bottomPanelContainer.findViewById<View>(R.id.player_bottom_copy_link)?.also {
                val item = RecordingShareItem(savedRecord)
                it.showOrHide(item.isShareUrlAvailable())
                it.onClick(ShareLinkCopyListener(it, item))
            }

            bottomPanelContainer.findViewById<View>(R.id.player_bottom_report).onClick {
                // The report screen is built directly, with the recording passed under its own
                // argument key.
                val reportFragment = ReportRecordingFragment::class.java.newInstance()
                reportFragment.rvInfoInherited = rvInfo
                reportFragment.arguments = Bundle(1).apply {
                    putSerializable("arg_items_to_report", savedRecord)
                }
                rvInfo.activity.gotoFragment(reportFragment)
            }
        }
    }

    /**
     * Picks favorite or unfavorite from the current flag; the callback receives the record and
     * direction so it can update state, while errors close the panel and show a message for the
     * chosen direction.
     */
    private fun changeIsFavoriteForRecording() {
        showOrHideProgress(true)
        val record = record ?: return
        val isRemovingFromFavorites = record.favorited == true
        val action = if (isRemovingFromFavorites) {
            BackendManager::unfavoriteRecording
        } else {
            BackendManager::favoriteRecording
        }
        subscriptions.add(
            action(
                recordId
            ).subscribe(
                FavoriteRecordingCallback(
                    record,
                    isRemovingFromFavorites,
                    this
                ),
                {
                    showOrHideProgress(false)
                    showOrHideBottomPanel(false)
                    it.printStackTrace()
                    if (isRemovingFromFavorites) {
                        alert(R.string.failed_remove_from_favourites)
                    } else {
                        alert(R.string.failed_added_to_favourites)
                    }
                }))
    }

    /**
     * Toggles notify-on-sing for the owner: remove when already notified, add otherwise; without a
     * record or owner nothing happens.
     */
    private fun changeIsSubscribedOnUser() {
        val savedRecord = record ?: return
        val user = savedRecord.ownerUser ?: return
        showOrHideProgress(true)
        val isRemovingSubscription = user.notified == true
        val action = if (isRemovingSubscription) {
            BackendManager::removeNotifyWhenUserSing
        } else {
            BackendManager::notifyWhenUserSing
        }
        subscriptions.add(
            action(user.id).subscribe(
                SubscribedUserCallback(
                    user,
                    isRemovingSubscription,
                    this
                ),
                {
                    showOrHideProgress(false)
                    showOrHideBottomPanel(false)
                    it.printStackTrace()
                    alert(it.localizedMessage)
                }))
    }

    /**
     * Loves are refused when the record disallows them or belongs to the logged-in user (owner id
     * equals the stored user's id); otherwise the current loved flag picks love or unlove.
     */
    internal fun changeIsLovedForRecording() {
        val savedRecord = record ?: return
        if (savedRecord.allow_loves == false) {
            alert(R.string.error_cant_love_recording)
            return
        }
        if (savedRecord.ownerUser?.id == Pref.user?.id) {
            alert(R.string.error_cant_love_own_recording)
            return
        }
        val removingLove = savedRecord.loved == true
        val action = if (removingLove) {
            BackendManager::unLoveRecording
        } else {
            BackendManager::loveRecording
        }
        subscriptions.add(
            action(
                recordId
            ).subscribe(
                LovedRecordingCallback(
                    savedRecord,
                    removingLove,
                    this
                ),
                {
                    it.printStackTrace()
                    // The alert is shown only while the fragment is active.
                    if (isActive()) {
                        if (removingLove) {
                            alert(R.string.failed_remove_love)
                        } else {
                            alert(R.string.failed_show_love)
                        }
                    }
                }
            ))
    }

    /**
     * Updates the views that show the loved status
     */
    fun onLovedChanged(animated:Boolean) {
        // The love button is hidden on the player when loves are disallowed or the current user
        // owns the record; icon, counter and player heart all follow the record's loved flag.
        val savedRecord = record ?: return
        val canLove = !(savedRecord.allow_loves == false || savedRecord.ownerUser?.isCurrent() == true)
        lovedView?.loadImg(
            if (savedRecord.loved == true) {
                R.drawable.ic_favorite
            } else {
                R.drawable.ic_favorite_border
            }, true
        )
        lovedCountView?.text = (savedRecord.stats?.love ?: 0).count(1)
        listenPlayer?.setIsLoved(savedRecord.loved == true, animated)
        listenPlayer?.hasLoveButton = canLove
    }

    override fun getLayoutRes(): Int = R.layout.fragment_player

    private fun releasePlayerVideos() {
        logd("ListenPlayerViewRelease", "releasePlayerVideos")
        listenPlayer?.releaseVideo()
    }

    /**
     * Releases the video and comments web view before the base detach, and drops the manager so
     * later keyboard or photo events are ignored.
     */
    override fun onDetach() {
        releasePlayerVideos()
        webViewManager?.release()
        webViewManager = null
        super.onDetach()
    }

    /**
     * Release is delayed 1.5 s and skipped when a picker is opening, so short interruptions keep
     * the loaded video; the flag is reset for the next stop.
     */
    override fun onStop() {
        if (!pickerWillOpen) {
            releaseHandler.postDelayed(releaseRunnable, 1_500)
        }
        pickerWillOpen = false
        super.onStop()
    }

    override fun inflateToolbar(toolBarContainer: ViewGroup): Boolean {
        return false
    }

    /**
     * Cancels a release posted by onStop if the screen returns within the delay.
     */
    override fun onResume() {
        pickerWillOpen = false
        releaseHandler.removeCallbacks(releaseRunnable)
        super.onResume()
    }

    /**
     * verticalOffset runs from 0 (expanded) to minus the scroll range. Example: range 600 and
     * action bar 150; offset -500 leaves 100, under 150, so collapsed colors apply; offset -100
     * leaves 500, so expanded colors return.
     */
    private fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        if (activity == null || appBarLayout == null) {
            return
        }
        val heightActionbar = App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar)
        if (Math.abs(appBarLayout.totalScrollRange + i) < heightActionbar) {
            if (!isToolbarTitleVisible) {
                isToolbarTitleVisible = true
                initCollapsableActionBar()
            }
        } else {
            if (isToolbarTitleVisible) {
                isToolbarTitleVisible = false
                initCollapsableActionBar()
            }
        }
    }

    /**
     * Lets the comments web view fit the space left beside the keyboard.
     */
    override fun onKeyboardStateChange(keyboardVisible: Boolean, availableSpace: Int) {
        webViewManager?.onScreenResize(availableSpace, keyboardVisible)
    }

    /**
     * The picked image goes to the comments manager, which started the picker through
     * openPhotoPicker.
     */
    override fun openImage(data: Uri) {
        logd("PlayerFragment", "image picked $data")
        webViewManager?.onPhotoPicked(data)
    }

    /**
     * Leaving through a fragment transition releases the video at once instead of waiting for
     * stop.
     */
    override fun onFragmentExit() {
        releasePlayerVideos()
    }

    override fun onScreenLocked() {
    }

}
