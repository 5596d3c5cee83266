/*
 * Lists duration units, each with a short slug and singular, plural and adjective labels, e.g. 2
 * WEEK gives "2 Weeks".
 */
package com.ss.common.backend.api

enum class MembershipDurationType(val slug: String,
                                  val noun: String,
                                  val nounPlural: String,
                                  val adjective: String){
    DAY("d", "Day", "Days", "Daily"),
    WEEK("w", "Week", "Weeks", "Weekly"),
    MONTH("m", "Month", "Months", "Monthly"),
    YEAR("y", "Year", "Years", "Yearly");
}
