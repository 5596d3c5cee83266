/*
 * A shared action for recording rows that does nothing when invoked.
 */
package com.ss.scenes.base.rv.widget

private object MyRecordingNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
