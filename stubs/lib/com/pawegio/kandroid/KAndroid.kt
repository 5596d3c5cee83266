// Stand-in for com.pawegio:kandroid (thread helpers, View.visible, KTextWatcher): only what the app calls.
package com.pawegio.kandroid

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View

/** Runs at once on the main thread, else posts to it. */
fun runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
}

/** Runs on the calling thread's looper (the main one where the thread has none) after [delayMillis]. */
fun runDelayed(delayMillis: Long, action: () -> Unit) {
    Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed(action, delayMillis)
}

fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
}

fun runAsync(action: () -> Unit) {
    Thread(action).start()
}

val View.visible: Boolean
    get() = visibility == View.VISIBLE

/** A TextWatcher whose callbacks are given as lambdas. */
class KTextWatcher : TextWatcher {
    private var changed: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var after: ((Editable?) -> Unit)? = null

    fun onTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) { changed = listener }
    fun afterTextChanged(listener: (Editable?) -> Unit) { after = listener }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { changed?.invoke(s, start, before, count) }
    override fun afterTextChanged(s: Editable?) { after?.invoke(s) }
}
