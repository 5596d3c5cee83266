/*
 * Bundles the publishing settings for a recording and implements java.io.Serializable; by default
 * a post is public with loves, comments, view tracking, social sharing and duets on, and profile
 * display and the offensive-content flag off.
 */
package com.ss.scenes.recorder.base

import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.InnerCircleResponse
import java.io.Serializable

/**
 * privacyType is the only var; every other field changes only through copy(). Tags default to an
 * empty list, but innerCircles, contests and mentions default to null.
 */
data class RecordingDetails(
    val image: ImagePickerItem? = null,
    val description: String = "",
    val tags: List<String> = listOf(),
    var privacyType: RecordingPrivacyType = RecordingPrivacyType.PUBLIC,
    val innerCircles: List<InnerCircleResponse>? = null,
    val contests: List<ContestResponse>? = null,
    val mentions: Set<Int>? = null,
    val allowLoves: Boolean = true,
    val allowComments: Boolean = true,
    val trackViews: Boolean = true,
    val socialNetworks: Boolean = true,
    val viewOnProfile: Boolean = false,
    val allowDuet: Boolean = true,
    val containsOffensiveContent: Boolean = false,
) : Serializable
