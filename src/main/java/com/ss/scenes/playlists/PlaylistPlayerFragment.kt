/*
 * Shows and plays the recordings of one playlist. The fragment is built either with a full
 * playlist or with only its id, and refreshData loads the details when only the id is present. A
 * pager adapter is then wired in, and its playlist manager reports recording changes back through
 * onRecordingChanged. Every change of currentRecording flows through refreshRecording, which
 * redraws the recording panel, sets up or clears the player and calls fetchRecordingInfo. The
 * fetch result sets isInfoLoaded, isFailedToLoad and isFailedToLoadDueToProcessing, which gate
 * initPlayer, cleanPlayer and the failure overlay. Playback state is saved across recreation and
 * used when the first recording is picked, and releaseListenPlayerVideos runs 1.5 s after onStop
 * unless the fragment resumes or the screen is locked first.
 */
package com.ss.scenes.playlists

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.mcxiaoke.koi.ext.cancelAll
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.playPlaylist
import com.ss.common.backend.getPlaylistDetails
import com.ss.common.extensions.alert
import com.ss.common.extensions.body
import com.ss.common.extensions.count
import com.ss.common.extensions.delay
import com.ss.common.extensions.errorReason
import com.ss.common.extensions.httpCode
import com.ss.common.extensions.wrapIntoTags
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadImgNullable
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.inflate
import com.ss.common.layout.SnapIconsView
import com.ss.common.layout.player.ListenPlayerView
import com.ss.common.layout.player.PlayerPlaybackState
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.FragmentTransitionListener
import com.ss.scenes.base.KeyboardListenerFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.ScreenLockListener
import com.ss.scenes.base.rv.widget.LeaveReactionsRecyclerView
import com.ss.scenes.base.rv.widget.ReactionsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.playlists.pager.PlaylistPlayerPagerAdapter
import com.ss.scenes.user.UserProfileFragment

import khronos.toString

import com.ss.scenes.playlists.initListenPlayer
import com.ss.scenes.playlists.initPlayerUi
import com.ss.scenes.playlists.onListenPlayerPrevNext
import com.ss.scenes.playlists.refreshListenPlayerUI
import com.ss.scenes.playlists.releaseListenPlayerVideos
import com.ss.scenes.playlists.toggleFullscreenMode
import com.ss.scenes.playlists.onLovedChanged

/**
 * Keyboard and photo-picker callbacks are forwarded to the pager adapter, the transition callback
 * releases videos, and the screen-lock callback cancels the delayed release.
 */
class PlaylistPlayerFragment : BaseMainFragment(),
        KeyboardListenerFragment,
        PhotoPickerFragment,
        FragmentTransitionListener,
        ScreenLockListener {

    companion object {

        /**
         * Argument keys: ARG_PLAYLIST holds a serialized PlaylistResponse and ARG_PLAYLIST_ID an
         * Int id. Each newInstance sets exactly one of the two.
         */
        const val ARG_PLAYLIST = "arg_playlist"
        const val ARG_PLAYLIST_ID = "arg_playlist_id"
        /**
         * Bundle key for the PlayerPlaybackState written in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val PLAYER_PLAYBACK_STATE = "PLAYER_PLAYBACK_STATE"

        /**
         * rvInfoInherited is assigned as a field on the new instance rather than stored in the
         * arguments Bundle, so only the playlist goes into the arguments.
         */
        fun newInstance(playlist: PlaylistResponse, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): PlaylistPlayerFragment {
            val fragment = PlaylistPlayerFragment()
            fragment.rvInfoInherited = rvInfoInherited
            fragment.arguments = Bundle(1).apply {
                putSerializable(ARG_PLAYLIST, playlist)
            }
            return fragment
        }

        /**
         * Returns null for a null id, so callers get no fragment at all. Otherwise the id is
         * stored, and the playlistId getter later reads it back with getInt.
         */
        fun newInstance(playlistId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): PlaylistPlayerFragment? {
            if (playlistId == null) return null

            val fragment = PlaylistPlayerFragment()
            fragment.rvInfoInherited = rvInfoInherited
            fragment.arguments = Bundle(1).apply {
                putSerializable(ARG_PLAYLIST_ID, playlistId)
            }
            return fragment
        }
    }

    /**
     * The Handler and Runnable pair that delays releaseListenPlayerVideos. onStop posts it, and
     * onResume and onScreenLocked remove it. A Handler built without a Looper binds to the looper
     * of the thread that creates the fragment.
     */
    private val releaseHandler = Handler()
    private val releaseRunnable = Runnable { releaseListenPlayerVideos() }

    /**
     * Caches that are filled lazily by the playlistId and playlist getters and overwritten by
     * refreshData once the details arrive.
     */
    private var _playlistId: Int? = null
    private var _playlist: PlaylistResponse? = null

    /**
     * The setter compares against the old field before assigning. A different id, including null
     * to non-null, clears isInfoLoaded. A recording owned by the current user forces it back to
     * true, so refreshRecording builds the player at once instead of waiting for the fetch.
     * Example: switching from id 5 to id 7 with another owner gives false, while reassigning id 5
     * keeps the previous value.
     */
    var currentRecording: RecordingResponse? = null
        set(value) {
            if (value?.id != field?.id) {
                isInfoLoaded = false
            }
            if (value?.ownerUser?.isCurrent() == true) {
                isInfoLoaded = true
            }
            field = value
        }

    var playlistAdapter: PlaylistPlayerPagerAdapter? = null
    var playlistPlayerManager: PlaylistPlayerManager? = null

    /**
     * Set only from the saved state in onCreate. Its recordingIndex chooses the starting recording
     * when onRecordingChanged runs with no current recording.
     */
    internal var restorePlayerPlaybackState: PlayerPlaybackState? = null

    /**
     * True once full recording info is usable, either fetched or owned by the current user. It
     * decides whether refreshRecording calls initPlayer or cleanPlayer and whether the about
     * section may show.
     */
    var isInfoLoaded = false
    /**
     * The two failure flags come from fetchRecordingInfo: isFailedToLoad is set on HTTP 403 and
     * isFailedToLoadDueToProcessing on HTTP 404. Either one shows the overlay, and the processing
     * flag makes initPlayer and cleanPlayer return early.
     */
    var isFailedToLoad = false
    var isFailedToLoadDueToProcessing = false

    internal var isToolbarTitleVisible = false
    var isPlaylistShuffled = false
    /**
     * Restored from the saved state and included in preparePlayerState. While it is true, onBack
     * leaves fullscreen instead of navigating.
     */
    internal var isFullscreenMode = false

    /**
     * Reads ARG_PLAYLIST once and caches it. The result is null for fragments built by id until
     * refreshData assigns the loaded playlist.
     */
    val playlist: PlaylistResponse?
        get() {
            if (_playlist == null) {
                _playlist = arguments?.getSerializable(ARG_PLAYLIST) as? PlaylistResponse
            }
            return _playlist
        }

    /**
     * Prefers the playlist's id, otherwise reads ARG_PLAYLIST_ID, and getInt yields 0 when that
     * key is absent. The `!!` throws only when there is no playlist and arguments is null. The
     * value is cached after the first read.
     */
    val playlistId: Int
        get() {
            if (_playlistId == null) {
                _playlistId = playlist?.id ?: arguments?.getInt(ARG_PLAYLIST_ID)
            }
            return _playlistId!!
        }

    /**
     * Empty until initPlaylistPager has taken the manager from the adapter.
     */
    val playlistRecordings: List<RecordingResponse>
        get() = playlistPlayerManager?.playlistRecordings ?: listOf()

    override fun getLayoutRes(): Int = R.layout.fragment_playlist_player

    override fun isWebViewContainer(): Boolean = true

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean = false

    /**
     * Every app bar offset change is passed on to onOffsetChanged with the same layout and offset.
     */
    override fun initActionBar() {
        initCollapsableActionBar()
        appbar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { app, verticalOffset ->
            onOffsetChanged(app, verticalOffset)
        })
    }

    /**
     * Builds the UI from whatever playlist is known, then reports the playlist as played. The
     * result is ignored and errors are only printed.
     */
    override fun initContents() {
        refreshUI()

        subscriptions.add(
                BackendManager.playPlaylist(playlistId)
                        .subscribe({ }, Throwable::printStackTrace))
    }

    /**
     * The player state is captured before super, so the current recording index, position and
     * fullscreen flag go into the same Bundle as the base state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val playerPlaybackState = preparePlayerState()
        outState.putSerializable(PLAYER_PLAYBACK_STATE, playerPlaybackState)

        super.onSaveInstanceState(outState)
    }

    /**
     * Only the fullscreen flag is applied here. The rest of the state waits in
     * restorePlayerPlaybackState until the pager reports its recordings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (savedInstanceState?.getSerializable(PLAYER_PLAYBACK_STATE) as? PlayerPlaybackState)
                ?.let { restorePlayerState(it) }
    }

    /**
     * recordingIndex is -1 when nothing is current or the current recording is not in the list,
     * and position is 0 with no player view. Example: a recording third in the list, paused at
     * 42000, gives index 2, isPlaying false and position 42000.
     */
    private fun preparePlayerState(): PlayerPlaybackState {
        val recordingIndex = currentRecording?.let {
            playlistRecordings.indexOfFirst { it.compareWith(currentRecording) }
        } ?: -1

        val isVideoPlaying = listenPlayer?.isPlaying ?: false
        val position: Int = listenPlayer?.currentPosition() ?: 0
        return PlayerPlaybackState(isFullscreenMode, isVideoPlaying, position, recordingIndex)
    }

    private fun restorePlayerState(playerPlaybackState: PlayerPlaybackState) {
        isFullscreenMode = playerPlaybackState.isFullScreen

        restorePlayerPlaybackState = playerPlaybackState
    }

    /**
     * Order matters: the recording panel and player UI are prepared before the pager is created,
     * and the pager's manager then reports the recordings.
     */
    private fun refreshUI() {
        refreshRecording()
        initPlayerUi()
        initPlaylistPager()
    }

    /**
     * Loads playlist details only when no playlist is cached. When the fragment was built with a
     * full playlist, evaluating playlistId and playlist in the call fills _playlist through the
     * getter, so the empty-playlist check in the callback applies only to fragments built by id.
     * With no playlist, the owner id falls back to the logged-in user, and `Pref.user!!` throws if
     * there is none.
     */
    override fun refreshData() {
        if (_playlist != null) return

        showOrHideProgress(true)
        subscriptions.add(
                BackendManager.getPlaylistDetails(playlistId, playlist?.user_id ?: Pref.user!!.id)
                        .subscribe({
                            showOrHideProgress(false)
                            if (_playlist == null) {
                                // A null stats object or a recordings count of 0 or less counts as
                                // empty. The user is told so and sent back without building the
                                // UI.
                                if ((it.stats?.recordings ?: 0) <= 0) {
                                    alert("No recordings in the playlist")
                                    rvInfo.activity.forceBackPressed()
                                    return@subscribe
                                }
                            }
                            _playlist = it
                            refreshUI()
                        }) {
                            showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)

                            // On error, the screen is left only when no playlist can be read from
                            // the arguments. Otherwise the cached playlist stays on screen.
                            if (playlist == null) {
                                rvInfo.activity.forceBackPressed()
                            }
                        })
    }

    /**
     * Progress stays visible until onRecordingChanged picks a first recording. With no playlist
     * yet, the method returns and waits for refreshData to call refreshUI again. An existing
     * adapter is reused, and its manager's recording-change events are routed to
     * onRecordingChanged together with the manager's current list.
     */
    private fun initPlaylistPager() {
        if (currentRecording == null) showOrHideProgress(true)

        val playlist = playlist ?: return
        playlistPlayerPager?.run {
            val adapter = playlistAdapter ?: PlaylistPlayerPagerAdapter(childFragmentManager, playlist, rvInfo)
            adapter.getPlaylistManager()?.run {
                addRecordingChangeListener { recording, forceRefresh ->
                    onRecordingChanged(recording, playlistRecordings, forceRefresh)
                }
            }
            playlistPlayerManager = adapter.getPlaylistManager()
            setAdapter(adapter)
            playlistAdapter = adapter

            // Switching tabs hides the keyboard.
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    hideKeyboard()
                }
            })
        }

        playlistPlayerTabsView?.setupWithViewPager(playlistPlayerPager)
    }

    /**
     * A non-null recording is adopted directly. A null recording means the list changed, and the
     * candidate is the saved recordingIndex, falling back to the first item. Example: a saved
     * index of 2 in a list of 5 gives the third recording, while -1 or 7 makes getOrNull return
     * null and the first one is used. With nothing current, the candidate is taken even if it is
     * null.
     */
    private fun onRecordingChanged(recording: RecordingResponse?, recordings: List<RecordingResponse>, forceRefresh: Boolean) {
        if (recording != null) {
            currentRecording = recording
            refreshRecording()

            return
        }
        val recordingIndex = restorePlayerPlaybackState?.recordingIndex ?: -1
        val restoreRecording = recordings.getOrNull(recordingIndex)
        val firstRecording = restoreRecording ?: recordings.firstOrNull()

        val currentRecording = currentRecording
        if (currentRecording == null) {
            showOrHideProgress(false)
            this.currentRecording = firstRecording
            refreshRecording()

        } else {
            // The current recording has dropped out of the list. The code moves to the candidate,
            // or leaves the screen when the list is empty. If the recording is still present, only
            // forceRefresh updates the prev and next controls.
            if (recordings.none { it.compareWith(currentRecording) }) {
                if (firstRecording == null) {
                    alert("Your playlist has no more recordings to play")
                    rvInfo.activity.forceBackPressed()

                } else {
                    this.currentRecording = firstRecording
                    refreshRecording()
                }
            } else if (forceRefresh) {
                refreshPlayerUI()
            }
        }
    }

    /**
     * Redraws the panel first. It then builds the player only when info is already loaded, and
     * otherwise calls cleanPlayer so the player shows with no source.
     */
    fun refreshRecording() {
        initRecordingUI()

        if (isInfoLoaded) initPlayer() else cleanPlayer()

        val currentRecording = currentRecording ?: return

        // subscriptions is cleared before the new fetch, so requests added for the previous
        // recording are not kept alongside the new ones.
        subscriptions.clear()
        fetchRecordingInfo()

        val index = playlistRecordings.indexOfFirst { it.compareWith(currentRecording) }
        // Asks for the next page when fewer than 3 recordings remain from the current one.
        // Example: with size 10, index 8 gives 2 and loads, while index 7 gives 3 and does not.
        if ((playlistRecordings.size - index) < 3) {
            playlistPlayerManager?.forcePageLoad()
        }
        playlistAdapter?.refreshData(currentRecording)

        refreshedFailedUI()

        subscriptions.add(
                BackendManager.playRecording(currentRecording.id)
                        .subscribe({ }, Throwable::printStackTrace)
        )
    }

    /**
     * Used only for the 404 retry loop. Both are created on first use.
     */
    private val tryToLoadRunnable by lazy { Runnable { fetchRecordingInfo() } }
    private val tryToLoadHandler by lazy { Handler() }

    /**
     * Calls cancelAll before posting, so repeated 404s keep a single pending retry 5000 ms ahead.
     */
    private fun scheduleNextLoadTry() {
        tryToLoadHandler.cancelAll()
        tryToLoadHandler.postDelayed(tryToLoadRunnable, 5000)
    }

    /**
     * Fetches the full data for the current recording and makes it current, reusing the local's
     * pivot_id. The local captures the recording at call time, so uriChanged compares the old uri
     * with the fetched one. isInfoLoaded is set before the assignment, and the setter keeps it
     * true as long as the id is unchanged.
     */
    private fun fetchRecordingInfo() {
        val currentRecording = currentRecording ?: return

        logd("tryToLoadRecording", "try to load recording ${currentRecording.id}")
        subscriptions.add(
                BackendManager.getRecording(currentRecording.id, currentRecording.isUserRecording)
                        .subscribe(
                                {
                                    val prevIsInfoLoaded = isInfoLoaded
                                    isInfoLoaded = true
                                    val uriChanged = currentRecording.uri != it.uri

                                    // update current recording
                                    it.pivot_id = currentRecording.pivot_id
                                    this.currentRecording = it

                                    initRecordingUI()
                                    refreshedFailedUI()
                                    // A success after a failure clears both flags, rebuilds the
                                    // player and schedules another fetch after 5000 ms through
                                    // delay.
                                    if (isFailedToLoad || isFailedToLoadDueToProcessing) {
                                        isFailedToLoad = false
                                        isFailedToLoadDueToProcessing = false

                                        try {
                                            initPlayer()
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }

                                        subscriptions.add(delay(5000) { fetchRecordingInfo() })
                                        return@subscribe
                                    }

                                    // The player is rebuilt only on the first successful load or
                                    // when the uri changed. A repeat fetch with the same uri
                                    // leaves initPlayer uncalled.
                                    if (!prevIsInfoLoaded) {
                                        try {
                                            initPlayer()
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    } else if (uriChanged) {
                                        try {
                                            initPlayer()
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    }
                                },
                                { err ->
                                    logd("tryToLoadRecording", "failed to play recording ${currentRecording.id} ${err.localizedMessage}")
                                    err.printStackTrace()
                                    // On 403, the error body parsed as a RecordingResponse becomes
                                    // current and may be null, in which case the init calls return
                                    // early. The recording is marked loaded and failed, so the
                                    // overlay shows.
                                    when (err.httpCode()) {
                                        403 -> {
                                            isFailedToLoad = true
                                            this.currentRecording = err.body<RecordingResponse>().also {
                                                it?.pivot_id = currentRecording.pivot_id
                                            }
                                            isInfoLoaded = true
                                            try {
                                                initRecordingUI()
                                                refreshedFailedUI()
                                                initPlayer()
                                            } catch (ex: Exception) {
                                                ex.printStackTrace()
                                            }
                                        }
                                        // On 404, the processing flag blocks initPlayer and
                                        // cleanPlayer while fetches are retried every 5000 ms.
                                        404 -> {
                                            isFailedToLoadDueToProcessing = true
                                            scheduleNextLoadTry()
                                            refreshedFailedUI()
                                        }
                                        else -> {
                                            // The first matching branch wins. A blocked or missing
                                            // recording is skipped with
                                            // onListenPlayerPrevNext(false). An active fragment
                                            // with an earlier failure only gets an alert. Any
                                            // other error on an active fragment redraws and tries
                                            // the player with the data already held. An inactive
                                            // fragment does nothing.
                                            when {
                                                err.errorReason() == ErrorReason.Blocked -> {
                                                    alert(err.localizedMessage)
                                                    onListenPlayerPrevNext(false)
                                                }

                                                checkIfRecordingIsNotFound(err) -> {
                                                    alert("Recording not found")
                                                    onListenPlayerPrevNext(false)
                                                }

                                                isActive() && (isFailedToLoad || isFailedToLoadDueToProcessing) -> {
                                                    alert(err.localizedMessage)
                                                }

                                                isActive() -> {
                                                    try {
                                                        initRecordingUI()
                                                        refreshedFailedUI()
                                                        initPlayer()
                                                    } catch (ex: Exception) {
                                                        ex.printStackTrace()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        )
        )
    }

    /**
     * The overlay shows for either failure flag, but only the processing case puts the player view
     * into its error state.
     */
    fun refreshedFailedUI() {
        listenPlayerOverlay?.showOrHide(isFailedToLoad || isFailedToLoadDueToProcessing)
        if (isFailedToLoadDueToProcessing) {
            listenPlayer?.error()
        }
    }

    /**
     * Recomputes only the prev and next availability for the current recording. This is used when
     * the list changed but the recording stayed.
     */
    private fun refreshPlayerUI() {
        val currentRecording = currentRecording ?: return

        val hasPrev = playlistPlayerManager?.hasPrevRecording(currentRecording) ?: false
        val hasNext = playlistPlayerManager?.hasNextRecording(currentRecording) ?: false
        refreshListenPlayerUI(hasPrev, hasNext)
    }

    /**
     * Redraws every recording-specific view from currentRecording. The love, comment and view
     * counters are hidden only when their allow or track flag is explicitly false, and a null flag
     * keeps them visible. A null stats value shows 0.
     */
    fun initRecordingUI() {
        val currentRecording = currentRecording ?: return
        val song = currentRecording.song

        updateUserUI()
        uploadTime?.text = currentRecording.created_at?.toString("MMM d, yyyy h:mm a")
        lovedCountView?.text = (currentRecording.stats?.love ?: 0).count(1)
        commentsCountView?.text = (currentRecording.stats?.comments ?: 0).count(1)
        viewsCountView?.text = (currentRecording.stats?.views ?: 0).count(1)
        lovedCounterContainer?.showOrHide(currentRecording.allow_loves != false)
        commentsCounterContainer?.showOrHide(currentRecording.allow_comments != false)
        viewsCounterContainer?.showOrHide(currentRecording.track_views != false)
        privacyLevelIcon?.loadImgNullable(currentRecording.getPrivacyIcon, true)
        privacyLevelIcIcon?.showOrHide(currentRecording.isSharedWithIc)
        privacyLevelContestIcon?.showOrHide(currentRecording.isSharedWithContest)

        // Both song views open a recording search filtered by song id. A null song puts null into
        // the query string, and the artist falls back from artist_name to artist.name.
        songTitleContainer?.onClick {
            rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Recordings,
                    query = """{"song_id":${song?.id}}""",
                    title = "${song?.title} - ${song?.artist_name ?: song?.artist?.name}"), rvInfo))
        }
        songSubtitleView?.onClick {
            val recordingSong = currentRecording.song
            rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Recordings,
                    query = """{"song_id":${recordingSong?.id}}""",
                    title = "${recordingSong?.title} - ${recordingSong?.artist_name ?: recordingSong?.artist?.name}"), rvInfo))
        }

        // initialize player ui
        songTitleView?.text = currentRecording.song?.title

        songSubtitleView?.text = currentRecording.song?.artist_name ?: currentRecording.song?.artist?.name

        recordingDuetBadge?.prepareDuetTagForRecording(currentRecording)
        recordingJamBadge?.prepareJamTagForRecording(currentRecording)

        // The dots icon hides the keyboard first, then opens the player bottom panel and hands the
        // returned panel to onBottomPanelShow.
        dotsIconView?.onClick {
            hideKeyboard()
            showOrHideBottomPanel(true, null, BottomPanelType.Player)?.also {
                onBottomPanelShow(it)
            }
        }

        // The owner block runs only when ownerUser is present. The about section appears only
        // after info is loaded and when info is non-empty, and the WebView gets an empty page when
        // info is null.
        currentRecording.ownerUser?.also { user ->
            if (aboutMemberContainer != null) {
                userInfoContainerView?.prepareForUser(user)
            }
            aboutMemberAvatarView?.loadImg(user.photo)
            aboutMemberSnapIconsView?.setSnapicons(user.snapicons)
            aboutMemberTitleView?.prepareForPremiumUser(user)

            if (isInfoLoaded) {
                aboutRecordingContainer?.showOrHide(!currentRecording.info.isNullOrEmpty())
            } else {
                aboutRecordingContainer?.visibility = View.GONE
            }

            aboutRecordingWebView?.loadData(currentRecording.info?.wrapIntoTags() ?: "", "text/html; charset=UTF-8", null)

            aboutMemberContainer?.onClick {
                rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
            }
        }

        // A null hashtag list hides the tags, while an empty list keeps the container visible.
        // Tapping a tag opens a tag search for its text.
        recordingTags?.also {
            it.setTagTypeface(FontsManager.boldFont.value)
            it.tags = currentRecording.hashtagTagsList ?: listOf()
            it.showOrHide(currentRecording.hashtagTagsList != null)
            it.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onTagClick(position: Int, text: String?) {
                    rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.TagsRecordings,
                            searchText = text), rvInfo))
                }

                override fun onTagLongClick(position: Int, text: String?) = Unit
                override fun onSelectedTagDrag(position: Int, text: String?) = Unit
                override fun onTagCrossClick(position: Int) = Unit
            })
        }

        playerBackButton?.onClick { this.activity?.onBackPressed() }
        playerFullscreenButton?.onClick { toggleFullscreenMode() }
        onLovedChanged(false)

        initReactionsPanel(currentRecording)
        // The leave-reactions panel starts hidden on every redraw.
        recordingLeaveReactionsContainer?.showOrHide(false)
    }

    /**
     * removeAllViews runs before inflating one row per filtered user, so repeated redraws do not
     * stack rows. A null list leaves the section empty, and only the last row hides its divider.
     */
    private fun updateUserUI() {
        val currentRecording = currentRecording ?: return

        profileSectionContainer?.run {
            removeAllViews()

            val filteredUsers = currentRecording.filteredUsers
            filteredUsers?.forEachIndexed { index, user ->
                val view = inflate(R.layout.item_player_user_profile)
                addView(view)

                view.initUserUI(user, index == filteredUsers.lastIndex)
            }
        }
    }

    /**
     * Both the row and the avatar open the same user profile.
     */
    private fun View.initUserUI(user: UserResponse, isLast: Boolean) {
        findViewById<View>(R.id.profileContainer)?.onClick {
            rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
        }

        findViewById<View>(R.id.memberAvatarView)?.onClick {
            rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(user, rvInfo))
        }
        findViewById<ImageView>(R.id.memberAvatarView)?.loadImg(user.photo)

        findViewById<SnapIconsView>(R.id.memberSnapIconsView)?.setSnapicons(user.snapicons)

        findViewById<TextView>(R.id.titleView)?.prepareForPremiumUser(user)

        findViewById<View>(R.id.userInfoContainerView)?.prepareForUser(user)

        findViewById<View>(R.id.itemDividerView)?.showOrHide(!isLast)
    }

    /**
     * Returns without a recording or uri, and also while the processing failure is active. Prev
     * and next come from the playlist manager and default to false when no manager exists.
     */
    fun initPlayer() {
        val currentRecording = currentRecording ?: return
        val uri = currentRecording.uri ?: return

        val isAudioOnly = this.currentRecording?.isAudioOnly == true
        val hasPrev = playlistPlayerManager?.hasPrevRecording(currentRecording) ?: false
        val hasNext = playlistPlayerManager?.hasNextRecording(currentRecording) ?: false

        if (isFailedToLoadDueToProcessing) return

        logd("tryToLoadRecording", "initListenPlayer id ${currentRecording.id} uri $uri")
        refreshedFailedUI()
        initListenPlayer(uri, isAudioOnly, hasPrev, hasNext)
    }

    /**
     * Like initPlayer, but it passes a null uri. The player controls appear for a recording whose
     * info is not loaded yet.
     */
    private fun cleanPlayer() {
        val currentRecording = currentRecording ?: return

        val isAudioOnly = currentRecording.isAudioOnly
        val hasPrev = playlistPlayerManager?.hasPrevRecording(currentRecording) ?: false
        val hasNext = playlistPlayerManager?.hasNextRecording(currentRecording) ?: false

        if (isFailedToLoadDueToProcessing) return

        logd("tryToLoadRecording", "cleanPlayer id ${currentRecording.id}")
        refreshedFailedUI()
        initListenPlayer(null, isAudioOnly, hasPrev, hasNext)
    }

    /**
     * Shuffles through the manager and restarts from the new first recording. A different id
     * resets isInfoLoaded through the setter.
     */
    fun shufflePlaylist() {
        isPlaylistShuffled = true
        playlistPlayerManager?.shuffle()
        currentRecording = playlistRecordings.firstOrNull()

        refreshRecording()
    }

    /**
     * True only when the HTTP code is one of Constants.HTTP_CODES_RECORDING_NOT_FOUND and the
     * error body has no id, meaning a null body or an id of 0. Example: a listed code with a body
     * id of 12 gives false.
     */
    private fun checkIfRecordingIsNotFound(e: Throwable): Boolean {
        val isMissingRecordingId = (e.body<RecordingResponse>()?.id ?: 0) == 0
        return Constants.HTTP_CODES_RECORDING_NOT_FOUND.find { it == e.httpCode() } != null && isMissingRecordingId
    }

    /**
     * Release is delayed 1500 ms, so a quick return through onResume can cancel it.
     */
    override fun onStop() {
        releaseHandler.postDelayed(releaseRunnable, 1500)
        super.onStop()
    }

    override fun onResume() {
        releaseHandler.removeCallbacks(releaseRunnable)
        super.onResume()
    }

    /**
     * Cancels the pending release so playback resources survive a screen lock.
     */
    override fun onScreenLocked() {
        releaseHandler.removeCallbacks(releaseRunnable)
    }

    /**
     * Releases the videos at once when the fragment is navigated away from.
     */
    override fun onFragmentExit() {
        releaseListenPlayerVideos()
    }

    override fun onKeyboardStateChange(keyboardVisible: Boolean, availableSpace: Int) {
        playlistAdapter?.onKeyboardEvent(keyboardVisible, availableSpace)
    }

    override fun openImage(data: Uri) {
        playlistAdapter?.onPhotoPicked(data)
    }

    /**
     * Back first leaves fullscreen and consumes the event. It returns false otherwise so the
     * default back handling runs.
     */
    override fun onBack(): Boolean {
        return when {
            isFullscreenMode -> {
                toggleFullscreenMode()
                true
            }

            else -> false
        }
    }

    /*
        Views
     */
    val appbar: AppBarLayout? get() = view?.findViewById(R.id.appbar)
    /**
     * Each accessor calls findViewById on every read, with no caching. All of them return null
     * before the view exists or after it is destroyed, which is why every caller uses safe calls.
     */
    val listenPlayer: ListenPlayerView? get() = view?.findViewById(R.id.listenPlayer)
    val playlistPlayerPager: ViewPager? get() = view?.findViewById(R.id.playlistPlayerPager)
    val playlistPlayerTabsView: TabLayout? get() = view?.findViewById(R.id.playlistPlayerTabsView)
    val listenPlayerOverlay: View? get() = view?.findViewById(R.id.listenPlayerOverlay)
    val uploadTime: TextView? get() = view?.findViewById(R.id.uploadTime)
    val lovedView: ImageView? get() = view?.findViewById(R.id.lovedView)
    val lovedCountView: TextView? get() = view?.findViewById(R.id.lovedCountView)
    val commentsCountView: TextView? get() = view?.findViewById(R.id.commentsCountView)
    val viewsCountView: TextView? get() = view?.findViewById(R.id.viewsCountView)
    val lovedCounterContainer: View? get() = view?.findViewById(R.id.lovedCounterContainer)
    val commentsCounterContainer: View? get() = view?.findViewById(R.id.commentsCounterContainer)
    val viewsCounterContainer: View? get() = view?.findViewById(R.id.viewsCounterContainer)
    val privacyLevelIcon: ImageView? get() = view?.findViewById(R.id.privacyLevelIcon)
    val privacyLevelIcIcon: View? get() = view?.findViewById(R.id.privacyLevelIcIcon)
    val privacyLevelContestIcon: View? get() = view?.findViewById(R.id.privacyLevelContestIcon)
    val songTitleContainer: View? get() = view?.findViewById(R.id.songTitleContainer)
    val songSubtitleView: TextView? get() = view?.findViewById(R.id.songSubtitleView)
    val songTitleView: TextView? get() = view?.findViewById(R.id.songTitleView)
    val recordingDuetBadge: TextView? get() = view?.findViewById(R.id.recordingDuetBadge)
    val recordingJamBadge: TextView? get() = view?.findViewById(R.id.recordingJamBadge)
    val dotsIconView: View? get() = view?.findViewById(R.id.dotsIconView)
    val aboutMemberContainer: View? get() = view?.findViewById(R.id.aboutMemberContainer)
    val userInfoContainerView: View? get() = view?.findViewById<View>(R.id.userInfoContainerView)
    val aboutMemberAvatarView: ImageView? get() = view?.findViewById(R.id.aboutMemberAvatarView)
    val aboutMemberSnapIconsView: SnapIconsView? get() = view?.findViewById(R.id.aboutMemberSnapIconsView)
    val aboutMemberTitleView: TextView? get() = view?.findViewById(R.id.aboutMemberTitleView)
    val aboutRecordingContainer: View? get() = view?.findViewById(R.id.aboutRecordingContainer)
    val aboutRecordingWebView: WebView? get() = view?.findViewById(R.id.aboutRecordingWebView)
    val recordingTags: TagContainerLayout? get() = view?.findViewById(R.id.recordingTags)
    val playerBackButton: View? get() = view?.findViewById(R.id.playerBackButton)
    val playerFullscreenButton: View? get() = view?.findViewById(R.id.playerFullscreenButton)
    val recordingLeaveReactionsContainer: View? get() = view?.findViewById(R.id.recordingLeaveReactionsContainer)
    val profileSectionContainer: ViewGroup? get() = view?.findViewById(R.id.profileSectionContainer)
    val recordingReactions: ReactionsRecyclerView? get() = view?.findViewById(R.id.recordingReactions)
    val recordingReactButton: View? get() = view?.findViewById(R.id.recordingReactButton)
    val recordingLeaveReactions: LeaveReactionsRecyclerView? get() = view?.findViewById(R.id.recordingLeaveReactions)
}
