/*
 * Lists recording filters, each pairing a drawable, a query fragment of quoted key/value pairs and
 * a group number. Public, members-only and private share group 1, while ICs and contests each have
 * their own group.
 */
package com.ss.common.backend.api

import com.ss.R

enum class RecordingPrivacyQueryFilterType(override val imageRes: Int, override val filterQuery: String, override val group: Int) : QueryFilterType {

    /**
     * Public and members-only both set private to false and differ only in members_only, while
     * private leaves members_only out.
     */
    FILTER_PUBLIC(R.drawable.ic_globe_privacy, "\"private\":\"false\", \"members_only\":\"false\"", 1),
    FILTER_MEMBERS_ONLY(R.drawable.ic_membersonly_privacy, "\"private\":\"false\", \"members_only\":\"true\"", 1),
    FILTER_PRIVATE(R.drawable.ic_private_privacy, "\"private\":\"true\"", 1),
    FILTER_ICS(R.drawable.ic_my_innercircles_privacy, "\"ic\":\"true\"", 2),
    FILTER_CONTESTS(R.drawable.ic_trophy_privacy, "\"contest\":\"true\"", 3)
}
