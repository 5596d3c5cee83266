/*
 * Pairs a count with an optional unit, e.g. 3 with MONTH.
 */
package com.ss.common.backend.api

data class MembershipDuration(val duration: Int,
                              val type: MembershipDurationType?) {
}
