/*
 * Wraps an ExoPlayer PlayerView in an overlay with a play/pause/replay control, previous, next,
 * shuffle and love buttons, and a seek bar, all driven by a private PlayerState machine. The state
 * is written only in changeState, which calls refreshUiForState to show or hide overlay pieces and
 * then refreshControlsUi to pick the control icon. The button flag setters also call
 * refreshControlsUi. Player callbacks set up in initPlayer move the state and start a 50 ms Timer
 * that copies position and buffered position onto both progress bars. In PLAYING and PAUSED a
 * Handler hides the controls after five seconds, and detaching from the window releases the
 * player, timer and pending dismissals.
 */
package com.ss.common.layout.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.os.Handler
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.mcxiaoke.koi.ext.cancelAll
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadTint
import com.ss.common.extensions.setupIcon
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.stringForTime
import com.ss.scenes.recorder.view.getBufferedPosition
import com.ss.scenes.recorder.view.getCurrentPosition
import com.ss.scenes.recorder.view.duration
import com.ss.scenes.recorder.view.initPlayer
import com.ss.scenes.recorder.view.pause
import com.ss.scenes.recorder.view.play
import com.ss.scenes.recorder.view.release
import com.ss.scenes.recorder.view.seekTo
import com.ss.scenes.recorder.view.stop
import java.util.Timer
import java.util.TimerTask

class ListenPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Receives user actions and player outcomes; release sets it to null, so no callbacks reach
     * the owner after the view is detached.
     */
    var eventsListener: PlayerEventsListener? = null
    /**
     * Each flag setter calls refreshControlsUi right away, so changing a flag after construction
     * updates the visible buttons without a state change.
     */
    var hasPrevButton = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    var hasNextButton = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    var hasShuffleButton = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    /**
     * Only switches the shuffle icon tint between cyan (active) and white; visibility comes from
     * hasShuffleButton.
     */
    var isShuffleActive = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    var hasLoveButton = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    /**
     * Changed only through setIsLoved; tapping the love button just notifies the listener and does
     * not flip this value.
     */
    private var isLoved = false
    var isAudioOnly = false
        set(value) {
            field = value
            refreshControlsUi()
        }
    /**
     * Counts the hidden-control playing state as playing, but INITIALIZING as not playing, even
     * right after restart has called play.
     */
    val isPlaying: Boolean get() = state == PlayerState.PLAYING || state == PlayerState.PLAYING_CONTROL_HIDDEN
    /**
     * Read only on the first STATE_READY while initialStart is true.
     */
    var isAutoPlayEnabled = true
    var isFullscreenModeEnabled = true
    /**
     * When true, restart hands the restart to the listener's onRestart instead of seeking to 0 and
     * playing.
     */
    var hasCustomRestartBehaviour = false
    /**
     * initPlayer does not reset this, so the autoplay decision runs on the first READY after
     * construction, or after a caller sets it back to true.
     */
    var initialStart = true
    private var state = PlayerState.INITIALIZING
    private var progressTimer: Timer? = null
    private var isSeeking = false
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     */
    private var dismissControlHandler = Handler()
    /**
     * One instance is reused, so cancelDismissControl followed by a new post keeps at most one
     * pending auto-hide.
     */
    private var dismissControlRunnable = DismissControlRunnable()
    /**
     * Kept so a tap on the control in ERROR or ERROR_RETRY can call initPlayer again with the same
     * source.
     */
    private var lastUsedUrl: String? = null
    /**
     * Resume data for the next load; it is read on the first READY and then cleared, so it applies
     * only once.
     */
    private var playerPlaybackState: PlayerPlaybackState? = null

    init {
        // The layout has to be inflated before setupAttributes, because init looks up the child
        // views by id.
        inflate(context, R.layout.item_listen_player, this)
        setupAttributes(attrs)
    }

    private fun setupAttributes(attrs: AttributeSet?) {
        // The styled attribute array is obtained and recycled, but no attribute is read from it.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ListenPlayerView, 0, 0)
        init()
        a.recycle()
    }

    /**
     * Wires every listener once. Taps on the overlay or the container toggle the controls, and
     * taps on the control dispatch according to the current state.
     */
    private fun init() {
        playerView?.keepScreenOn = true

        val playerPrevButtonView = findViewById<View>(R.id.listen_player_prev_view)
        val playerNextButtonView = findViewById<View>(R.id.listen_player_next_view)
        val playerShuffleButtonView = findViewById<View>(R.id.listen_player_recording_actions_shuffle)
        val playerLovedButtonView = findViewById<View>(R.id.listen_player_recording_actions_loved)
        val playerOverlayView = findViewById<View>(R.id.listen_player_overlay)
        val playerContainerView = findViewById<View>(R.id.listen_player_container)
        val playerControlView = findViewById<View>(R.id.listen_player_control_view)
        val playerProgressView = findViewById<SeekBar>(R.id.listen_player_progress_seek)

        playerPrevButtonView.onClick {
            eventsListener?.onPrevClicked()
        }
        playerNextButtonView.onClick {
            eventsListener?.onNextClicked()
        }
        playerShuffleButtonView.onClick {
            eventsListener?.onShuffle()
        }
        playerLovedButtonView.onClick {
            eventsListener?.onLoved()
            // A love tap restarts the five-second auto-hide countdown, so the controls stay up
            // while the user interacts.
            postDismissControl()
        }
        playerOverlayView.onClick {
            showOrHideOverlay()
        }
        playerContainerView.onClick {
            showOrHideOverlay()
        }
        playerControlView.onClick {
            onControlClick()
        }


        // The seek bar uses the per-mille scale that representProgress writes, and it seeks only
        // when the drag ends.
        playerProgressView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                val pos = seekBar?.progress ?: 0
                // Converts the per-mille value back to a position, e.g. duration 200000 and
                // progress 250 give 200000 * 0.25 = 50000.
                seekTo((duration() * (pos / 1_000.0)).toInt())
            }

        })

        // Draws the starting INITIALIZING layout: loading view and control container shown, no
        // control icon.
        refreshUiForState()
    }

    /**
     * Looked up on every access rather than cached.
     */
    private val playerView: PlayerView? get() = findViewById(R.id.listen_player_video_view)

    /**
     * Taps in INITIALIZING, NONE and the hidden-control states do nothing here; the overlay and
     * container handlers deal with the hidden states.
     */
    private fun onControlClick() {
        when (state) {
            PlayerState.PLAYING -> pause()
            PlayerState.PAUSED -> play()
            PlayerState.ENDED -> restart()
            PlayerState.ERROR -> initPlayer(lastUsedUrl.toString())
            PlayerState.ERROR_RETRY -> initPlayer(lastUsedUrl.toString())
            else -> {
            }
        }
    }

    /**
     * Records the source and optional resume state, attaches the player listener, seeks to a saved
     * positive position, and then enters INITIALIZING. The decision to play or pause waits until
     * the player reports STATE_READY.
     */
    fun initPlayer(url: String, playbackState: PlayerPlaybackState? = null) {
        lastUsedUrl = url
        playerPlaybackState = playbackState
        logd("ListenPlayerView", "initPlayer $url")
        playerView.initPlayer(url, 1f, object : Player.EventListener {
            // Any error moves to ERROR. An HTTP 403 response goes to onProcessingError; every
            // other failure goes to onError with the exception.
            override fun onPlayerError(error: ExoPlaybackException) {
                logd("ListenPlayerView", "onPlayerError ${error?.localizedMessage}")
                changeState(PlayerState.ERROR)
                val cause = error?.cause
                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    if (cause.responseCode == 403) {
                        eventsListener?.onProcessingError()
                    } else {
                        eventsListener?.onError(error)
                    }
                } else {
                    eventsListener?.onError(error)
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    // STATE_READY can arrive more than once per load, for example after seeks or
                    // buffering. startProgressTimer stops any earlier timer, so timers do not
                    // stack, and initialStart keeps the autoplay rules to one run.
                    Player.STATE_READY -> {
                        startProgressTimer()
                        eventsListener?.onLoaded()
                        if (initialStart) {
                            logd("ListenPlayerViewRelease", "AutoPlay isAutoPlayEnabled $isAutoPlayEnabled")
                            // With autoplay off, a saved state whose isPlaying is true still
                            // plays; a null state, or one with isPlaying false, pauses.
                            if (!isAutoPlayEnabled) {
                                if (playerPlaybackState == null || (playerPlaybackState?.isPlaying == false)) {
                                    pause()
                                } else {
                                    play()
                                }
                            } else {
                                play()
                            }
                            playerPlaybackState = null
                            initialStart = false
                        } else {
                            // Later READY events start playback only while the state is
                            // INITIALIZING, which is the state restart and a retry from an error
                            // leave behind.
                            if (state == PlayerState.INITIALIZING) {
                                play()
                            }
                        }
                    }
                    // ENDED shows the replay icon and label; the progress timer keeps running.
                    Player.STATE_ENDED -> {
                        changeState(PlayerState.ENDED)
                        eventsListener?.onComplete()
                    }
                }
                logd("ListenPlayerView", "onPlayerStateChanged playWhenReady $playWhenReady playbackState $playbackState")
            }

            override fun onSeekProcessed() {
                logd("ListenPlayerView", "preview seek completed ${currentPosition()}")
            }
        })
        playerPlaybackState?.let {
            if (it.position > 0) {
                seekTo(it.position)
            }
        }
        // Set last, so the loading view stays until READY moves the state on.
        changeState(PlayerState.INITIALIZING)
    }

    fun restart() {
        // Cleared so the READY that follows the restart takes the plain INITIALIZING path instead
        // of the autoplay rules.
        initialStart = false
        if (hasCustomRestartBehaviour) {
            eventsListener?.onRestart()
        } else {
            seekTo(0)
            play()
        }
        // This overrides the PLAYING state that play just set, so the loading view shows until the
        // next READY calls play again.
        changeState(PlayerState.INITIALIZING)
    }

    fun seekTo(progress: Int) {
        playerView.seekTo(progress)
    }

    /**
     * Changes the state, and with it the UI, before calling the player.
     */
    fun pause() {
        changeState(PlayerState.PAUSED)
        playerView.pause()
    }

    fun play() {
        changeState(PlayerState.PLAYING)
        playerView.play()
    }

    /**
     * Stops the player; a tap on the control then reloads lastUsedUrl.
     */
    fun error() {
        changeState(PlayerState.ERROR)
        playerView.stop()
    }

    fun initializingState() {
        changeState(PlayerState.INITIALIZING)
    }

    /**
     * ERROR_RETRY shows the replay icon, and tapping it reloads lastUsedUrl through initPlayer,
     * just as ERROR does.
     */
    fun retryState() {
        changeState(PlayerState.ERROR_RETRY)
    }

    /**
     * Same units as seekTo and currentPosition; the seek bar conversion and representProgress
     * divide by this value.
     */
    fun duration(): Int {
        return playerView.duration()
    }

    fun currentPosition(): Int {
        return playerView.getCurrentPosition()
    }

    /**
     * Only pauses; the player itself is released in onDetachedFromWindow.
     */
    fun releaseVideo() {
        pause()
    }

    private fun release() {
        // The listener is cleared first, so no callback reaches the owner while the player is torn
        // down.
        eventsListener = null
        playerView.release()
        stopProgressTimer()
        cancelDismissControl()
    }

    override fun onDetachedFromWindow() {
        logd("ListenPlayerViewRelease", "onDetachedFromWindow")
        release()
        super.onDetachedFromWindow()
    }

    /**
     * The only place state is assigned, so every transition redraws the overlay and the controls.
     */
    private fun changeState(newState: PlayerState) {
        logd("ListenPlayerView", "changeState from $state to $newState")
        state = newState
        refreshUiForState()
    }

    private fun refreshUiForState() {
        val playerOverlayView = findViewById<View>(R.id.listen_player_overlay)
        val playerOverlayDarkView = findViewById<View>(R.id.listen_player_overlay_dark)
        val playerControlContainerView = findViewById<View>(R.id.listen_player_control_container)
        val playerControlReplayLabelView = findViewById<View>(R.id.listen_player_control_replay_label)
        val playerProgressView = findViewById<View>(R.id.listen_player_progress_container)
        val playerProgressBottomView = findViewById<View>(R.id.listen_player_progress_bottom)
        val playerLoadingView = findViewById<View>(R.id.listen_player_loading_view)
        val playerRecordingActionsContainerView = findViewById<View>(R.id.listen_player_recording_actions_container)


        // Hides every overlay piece first, so each state branch only needs to turn its own pieces
        // on. The recording actions container is not reset here, so the hidden-control and NONE
        // branches leave it as it was.
        playerOverlayView.showOrHide(false)
        playerOverlayDarkView.showOrHide(false)
        playerControlContainerView.showOrHide(false)
        playerControlReplayLabelView.showOrHide(false)
        playerProgressView.showOrHide(false)
        playerProgressBottomView.showOrHide(false)
        playerLoadingView.showOrHide(false)

        when (state) {
            PlayerState.PLAYING -> {
                playerOverlayView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
                playerProgressView.showOrHide(true)
            }
            PlayerState.PLAYING_CONTROL_HIDDEN,
            PlayerState.PAUSED_CONTROL_HIDDEN -> {
                playerProgressBottomView.showOrHide(true)
            }
            PlayerState.PAUSED -> {
                playerOverlayView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
                playerProgressView.showOrHide(true)
            }
            PlayerState.ENDED -> {
                playerOverlayDarkView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerControlReplayLabelView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
            }
            PlayerState.ERROR -> {
                playerOverlayDarkView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
            }
            PlayerState.ERROR_RETRY -> {
                playerOverlayDarkView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
            }
            PlayerState.NONE -> {
                playerOverlayDarkView.showOrHide(true)
            }
            PlayerState.INITIALIZING -> {
                playerLoadingView.showOrHide(true)
                playerControlContainerView.showOrHide(true)
                playerRecordingActionsContainerView.showOrHide(true)
            }
        }

        // Only PLAYING and PAUSED schedule auto-hide, and each time either state is entered the
        // five-second countdown starts over.
        when (state) {
            PlayerState.PLAYING -> {
                postDismissControl()
            }
            PlayerState.PAUSED -> {
                postDismissControl()
            }
            else -> {
            }
        }

        refreshControlsUi()
    }

    /**
     * States without an icon, such as INITIALIZING and the hidden-control states, hide the control
     * view entirely.
     */
    private fun refreshControlsUi() {
        val playerPrevButtonView = findViewById<View>(R.id.listen_player_prev_view)
        val playerNextButtonView = findViewById<View>(R.id.listen_player_next_view)
        val playerAudioOnlyTextView = findViewById<View>(R.id.listen_player_audio_only)
        val playerShuffleButtonView = findViewById<ImageView>(R.id.listen_player_recording_actions_shuffle)
        val playerLovedButtonView = findViewById<View>(R.id.listen_player_recording_actions_loved)
        val playerControlView = findViewById<ImageView>(R.id.listen_player_control_view)

        playerPrevButtonView.showOrHide(hasPrevButton, false)
        playerNextButtonView.showOrHide(hasNextButton, false)
        playerAudioOnlyTextView.showOrHide(isAudioOnly)

        playerShuffleButtonView.loadTint(if (isShuffleActive) R.color.ss_cyan else R.color.ss_white)
        playerShuffleButtonView.showOrHide(hasShuffleButton)
        playerLovedButtonView.showOrHide(hasLoveButton)

        var iconRes: Int? = null
        when (state) {
            PlayerState.PLAYING -> {
                iconRes = R.drawable.player_pause
            }
            PlayerState.PAUSED -> {
                iconRes = R.drawable.player_play
            }
            PlayerState.ENDED -> {
                iconRes = R.drawable.player_replay
            }
            PlayerState.ERROR -> {
                iconRes = R.drawable.player_error
            }
            PlayerState.ERROR_RETRY -> {
                iconRes = R.drawable.player_replay
            }
            else -> {
            }
        }
        playerControlView.showOrHide(iconRes != null, false)
        iconRes?.let {
            playerControlView.loadImg(it, true)
        }
    }

    /**
     * updateWithAnimation is passed on to refreshLovedUI, which decides whether the Lottie icon
     * animates to its new state.
     */
    fun setIsLoved(isLoved: Boolean, updateWithAnimation: Boolean) {
        this.isLoved = isLoved
        refreshLovedUI(updateWithAnimation)
    }

    private fun refreshLovedUI(animated: Boolean = true) {
        val playerLovedButtonView = findViewById<LottieAnimationView>(R.id.listen_player_recording_actions_loved)
        playerLovedButtonView?.setupIcon(isLoved, animated)
    }

    /**
     * Toggles PLAYING with PLAYING_CONTROL_HIDDEN and PAUSED with PAUSED_CONTROL_HIDDEN; in any
     * other state the tap is ignored. Showing the controls again goes through changeState, which
     * schedules a new auto-hide.
     */
    private fun showOrHideOverlay() {
        var newState: PlayerState? = null

        when (state) {
            PlayerState.PLAYING -> {
                newState = PlayerState.PLAYING_CONTROL_HIDDEN
            }
            PlayerState.PLAYING_CONTROL_HIDDEN -> {
                newState = PlayerState.PLAYING
            }
            PlayerState.PAUSED -> {
                newState = PlayerState.PAUSED_CONTROL_HIDDEN
            }
            PlayerState.PAUSED_CONTROL_HIDDEN -> {
                newState = PlayerState.PAUSED
            }
            else -> {
            }
        }
        newState?.let {
            changeState(it)
        }
    }


    /**
     * Writes times as text and the played and buffered fractions on a 0–1000 scale. For example,
     * total 240000 and progress 60000 give 60000 * 1000 / 240000 = 250.
     */
    private fun representProgress(specificProgress: Int? = null) {
        val playerCurrentTimeView = findViewById<TextView>(R.id.listen_player_progress_current)
        val playerTotalTimeView = findViewById<TextView>(R.id.listen_player_progress_total)
        val playerProgressView = findViewById<SeekBar>(R.id.listen_player_progress_seek)
        val playerProgressBottomView = findViewById<ProgressBar>(R.id.listen_player_progress_bottom)

        val total = duration()
        val progress = specificProgress ?: currentPosition()
        val secondary = playerView.getBufferedPosition()
        // The Long math avoids Int overflow: a progress of 3000000 times 1000 exceeds
        // Int.MAX_VALUE. A total of 0 gives 0 instead of dividing by zero.
        val progressPercent = if (total > 0) (progress.toLong() * 1000 / total).toInt() else 0
        val secondaryPercent = if (total > 0) (secondary.toLong() * 1000 / total).toInt() else 0

        playerCurrentTimeView.text = progress.stringForTime()
        playerTotalTimeView.text = total.stringForTime()
        // The seek bar is left alone during a drag so the thumb does not jump back, while the
        // bottom bar always follows playback.
        if (!isSeeking) {
            playerProgressView.progress = progressPercent
            playerProgressView.secondaryProgress = secondaryPercent
        }
        playerProgressBottomView.progress = progressPercent
        playerProgressBottomView.secondaryProgress = secondaryPercent
    }

    /**
     * The first run happens at once, then every 50 ms on the Timer's own thread.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progressTimer = Timer().apply {
            schedule(ProgressTimerTask(), 0, 50)
        }
    }

    private fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    /**
     * Cancels any pending auto-hide before posting a new one, so only the latest one fires, five
     * seconds later.
     */
    private fun postDismissControl() {
        cancelDismissControl()
        dismissControlHandler.postDelayed(dismissControlRunnable, 5000)
    }

    /**
     * Acts only if the state is still PLAYING or PAUSED when the delay ends; any other state by
     * then is left untouched.
     */
    private fun dismissControl() {
        var newState: PlayerState? = null
        when (state) {
            PlayerState.PLAYING -> {
                newState = PlayerState.PLAYING_CONTROL_HIDDEN
            }
            PlayerState.PAUSED -> {
                newState = PlayerState.PAUSED_CONTROL_HIDDEN
            }
            else -> {
            }
        }
        newState?.let {
            changeState(it)
        }
    }

    private fun cancelDismissControl() {
        dismissControlHandler.cancelAll()
    }

    /**
     * The Timer runs this on a background thread, and runOnUiThread moves the view updates onto
     * the main thread.
     */
    inner class ProgressTimerTask : TimerTask() {
        override fun run() {
            runOnUiThread {
                representProgress()
            }
        }
    }

    /**
     * The auto-hide also runs through runOnUiThread, so dismissControl changes views on the main
     * thread.
     */
    inner class DismissControlRunnable : Runnable {
        override fun run() {
            runOnUiThread {
                dismissControl()
            }
        }
    }

    enum class PlayerState {
        NONE, INITIALIZING, PLAYING, PAUSED, PLAYING_CONTROL_HIDDEN, PAUSED_CONTROL_HIDDEN, ENDED, ERROR, ERROR_RETRY
    }

    /**
     * Only onError must be implemented; every other callback defaults to doing nothing.
     */
    interface PlayerEventsListener {
        fun onError(e: Exception?)
        fun onRestart() {
        }

        fun onLoved() {
        }

        fun onShuffle() {
        }

        fun onNextClicked() {
        }

        fun onPrevClicked() {
        }

        fun onComplete() {
        }

        fun onLoaded() {
        }

        /**
         * Called instead of onError when the player fails with an HTTP 403 response.
         */
        fun onProcessingError() {
        }
    }

}
