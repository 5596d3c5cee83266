/*
 * Defines titled, serializable spinner items and builds fixed option lists for privacy, recording
 * privacy and gender. Each factory call returns a new list of SimpleInfoSpinnerItem, each built
 * from a display title and the value it selects.
 */
package com.ss.common.backend.api

import com.ss.scenes.recorder.base.RecordingPrivacyType
import java.io.Serializable

interface InfoSpinnerItem : _BaseUnitResponse, Serializable {
    val title: String

    companion object {
        /**
         * Private maps to true and public to false, so the value reads as an is-private flag.
         */
        fun getPrivacyItems(): List<SimpleInfoSpinnerItem<Boolean>> {
            return listOf(
                SimpleInfoSpinnerItem(
                    "Private (only you can view)",
                    true
                ),
                SimpleInfoSpinnerItem(
                    "Public (anyone can view)",
                    false
                )
            )
        }

        /**
         * Titles come from each type's stringValue, in the order public, members only, private.
         */
        fun getRecordingPrivacyItems(): List<SimpleInfoSpinnerItem<RecordingPrivacyType>> {
            return listOf(
                SimpleInfoSpinnerItem(RecordingPrivacyType.PUBLIC.stringValue, RecordingPrivacyType.PUBLIC),
                SimpleInfoSpinnerItem(RecordingPrivacyType.MEMBERS_ONLY.stringValue, RecordingPrivacyType.MEMBERS_ONLY),
                SimpleInfoSpinnerItem(RecordingPrivacyType.PRIVATE.stringValue, RecordingPrivacyType.PRIVATE)
            )
        }

        /**
         * Values are single-letter codes, except for the first, unselected entry.
         */
        fun getGenderItems(): List<SimpleInfoSpinnerItem<String>> {
            return listOf(
                SimpleInfoSpinnerItem(
                    "Not Selected",
                    ""
                ),
                SimpleInfoSpinnerItem(
                    "Male",
                    "M"
                ),
                SimpleInfoSpinnerItem(
                    "Female",
                    "F"
                )
            )
        }
    }
}
