/*
 * Serializable inner-circle settings: a title, a description, members, and five boolean flags for
 * recordings, playlist, message board, private members and sharing.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class InnerCircleData(
    val title: String,
    val description: String,
    val members: List<UserResponse>,
    val recordingsToggle: Boolean,
    val playlistToggle: Boolean,
    val messageBoardToggle: Boolean,
    val privateMembersToggle: Boolean,
    val shareRecordings: Boolean
) : Serializable
