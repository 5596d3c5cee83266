/*
 * Lists the contest lifecycle states, each tied to a fixed integer code.
 */
package com.ss.common.backend.api

enum class ContestState(val code: Int) {
    /**
     * Codes run from 0 to 3 in declaration order, so each code equals its ordinal.
     */
    INACTIVE(0), OPEN(1), ACTIVE(2), COMPLETE(3)
}
