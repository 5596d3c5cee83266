/*
 * Lists two profile visibility choices, each pairing a string resource with a public flag.
 */
package com.ss.common.backend.api

import androidx.annotation.StringRes
import com.ss.R
import com.ss.common.extensions.getStringFromApp

enum class ProfileVisibility(@StringRes val stringRes: Int, val isPublic: Boolean)
	: _BaseUnitResponse, InfoSpinnerItem {
	PUBLIC(R.string.ppublic, true),
	MEMBERS_ONLY(R.string.members_only, false);

	val stringValue: String
		get() = getStringFromApp(stringRes)

	/**
	 * Looks up the spinner title from app strings on every read.
	 */
	override val title: String get() = stringValue
}
