/*
 * Creates a new Handler on each call, bound to the calling thread's Looper.
 */
package com.ss.scenes.player

import android.os.Handler

object NewHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
