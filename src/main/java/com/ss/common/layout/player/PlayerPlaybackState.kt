/*
 * Holds a serializable snapshot of player playback state, with recordingIndex defaulting to 0.
 */
package com.ss.common.layout.player

import java.io.Serializable

data class PlayerPlaybackState(val isFullScreen: Boolean, val isPlaying: Boolean, val position: Int, val recordingIndex: Int = 0) : Serializable
