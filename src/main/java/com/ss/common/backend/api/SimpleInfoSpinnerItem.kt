/*
 * Pairs a display name with any value, and the name serves as the title.
 */
package com.ss.common.backend.api

data class SimpleInfoSpinnerItem<T>(
    val name: String,
    val value: T,
) : InfoSpinnerItem {

    override val title: String get() = name
}
