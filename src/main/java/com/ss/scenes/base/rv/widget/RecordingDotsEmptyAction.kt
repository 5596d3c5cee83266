package com.ss.scenes.base.rv.widget

// Callback that intentionally does nothing.
private object RecordingDotsEmptyAction : () -> Unit {

    /**
     * Being an object, one shared instance serves every caller and has no side effects.
     */
    override fun invoke() {}

}
