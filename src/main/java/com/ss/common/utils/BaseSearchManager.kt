/*
 * Debounces searches on the constructing thread's Looper: each postSearch cancels any pending run
 * and reschedules searchAction after delayDuration.
 */
package com.ss.common.utils

import android.os.Handler

abstract class BaseSearchManager(
    val delayDuration: Long,
    val textMinLength: Int = 3
) {
    private val handler = Handler()
    private val runnable = Runnable { searchAction() }

    protected abstract fun searchAction()

    fun postSearch() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, delayDuration)
    }

    /**
     * Construction already schedules one search; release cancels it and any later pending one.
     */
    init {
        postSearch()
    }

    fun release() {
        handler.removeCallbacks(runnable)
    }
}
