/*
 * Supplies fixed lists of membership benefit labels, each wrapped as a title-only
 * _BaseUnitResponse.
 */
package com.ss.common.backend.api

data class MembershipBenefit(val title: String) : _BaseUnitResponse {
    companion object {
        /**
         * This is a getter, so each access builds a new list of these five entries; callers get
         * equal but separate lists.
         */
        val benefitsItems: List<MembershipBenefit> get() =
            listOf(
                MembershipBenefit("Unlimited recording storage"),
                MembershipBenefit("Change pitch/key"),
                MembershipBenefit("Split-Screen Duets"),
                MembershipBenefit("Inner Circles for privacy"),
                MembershipBenefit("Custom Playlists")
            )
        /**
         * This has the same five entries in the same order, plus a sixth at the end, and is also
         * rebuilt on every access.
         */
        val gmgBenefitsItems: List<MembershipBenefit> get() =
            listOf(
                MembershipBenefit("Unlimited recording storage"),
                MembershipBenefit("Change pitch/key"),
                MembershipBenefit("Split-Screen Duets"),
                MembershipBenefit("Inner Circles for privacy"),
                MembershipBenefit("Custom Playlists"),
                MembershipBenefit("Use GMG units as Gifts, Contest Prizes, etc!")
            )
    }
}
