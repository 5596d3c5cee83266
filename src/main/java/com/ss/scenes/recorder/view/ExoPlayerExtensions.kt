/*
 * Null-safe PlayerView extensions that build an ExoPlayer for a local file or a URL and control
 * its playback. Each helper returns early, -1 or false when the view or its player is missing.
 * initPlayer only prepares the media, and playback begins when play sets playWhenReady.
 */
package com.ss.scenes.recorder.view

import android.net.Uri
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File

fun PlayerView?.initPlayer(file: File, volume: Float? = null, listener: Player.EventListener? = null) {
    if (null == this)
        return
    val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
    val player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
    volume?.let { player.volume = volume }
    player.repeatMode = Player.REPEAT_MODE_OFF
    this.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    listener?.let { player.addListener(listener) }
    // Acts on the player still attached to the view, so the old one is freed before the new player
    // replaces it, and the order must stay this way.
    release()
    this.player = player
    // Uses a progressive source built from the file URI, with a user agent derived from the
    // context.
    player.prepare(
            ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, Util.getUserAgent(context, "SingSnap")))
                    .createMediaSource(Uri.fromFile(file))
    )
}

/**
 * Same as the file variant, except that it parses a URL string and keeps the view's current resize
 * mode.
 */
fun PlayerView?.initPlayer(url: String, volume: Float? = null, listener: Player.EventListener? = null) {
    if (null == this)
        return
    val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
    val player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
    volume?.let { player.volume = volume }
    player.repeatMode = Player.REPEAT_MODE_OFF
    listener?.let { player.addListener(listener) }
    release()
    this.player = player
    player.prepare(
            ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, Util.getUserAgent(context, "SingSnap")))
                    .createMediaSource(Uri.parse(url))
    )
}

/**
 * Only detaches the player: it is not stopped or released, which is what release() does.
 */
fun PlayerView?.clearPlayer() {
    if (null == this)
        return
    player = null
}

fun PlayerView?.play() {
    if (null == this)
        return
    player?.playWhenReady = true
}

fun PlayerView?.pause() {
    if (null == this)
        return
    player?.playWhenReady = false
}

fun PlayerView?.stop() {
    if (null == this)
        return
    player?.stop()
}

/**
 * Leaves the released player attached to the view.
 */
fun PlayerView?.release() {
    if (null == this)
        return
    player?.stop()
    player?.release()
}

/**
 * Position is in milliseconds and is widened to Long for ExoPlayer.
 */
fun PlayerView?.seekTo(position: Int) {
    if (null == this)
        return
    player?.seekTo(position.toLong())
}

/**
 * The player's Long millisecond duration is truncated to Int.
 */
fun PlayerView?.duration(): Int {
    if (null == this)
        return -1
    return player?.duration?.toInt() ?: -1
}

fun PlayerView?.getCurrentPosition(): Int {
    if (null == this)
        return -1
    return player?.currentPosition?.toInt() ?: -1
}

fun PlayerView?.getBufferedPosition(): Int {
    if (null == this)
        return -1
    return player?.bufferedPosition?.toInt() ?: -1
}

/**
 * Reports the play request, not the actual state, so it is true while buffering or paused on an
 * error.
 */
fun PlayerView?.isPlaying(): Boolean {
    if (null == this)
        return false
    return player?.playWhenReady ?: false
}
