/*
 * Click handler for a contest round view; invoking it does nothing.
 */
package com.ss.scenes.base.rv.widget

import android.view.View

private object ContestRoundViewClick : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
