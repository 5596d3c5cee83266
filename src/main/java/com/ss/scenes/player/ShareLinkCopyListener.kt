/*
 * Click handler that copies a recording's share URL to the clipboard using the stored view's
 * context, then shows a link-copied alert.
 */
package com.ss.scenes.player

import android.view.View
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.common.extensions.copyToClipBoard
import com.ss.common.share.items.RecordingShareItem

class ShareLinkCopyListener(private val view: View,
                            private val shareItem: RecordingShareItem) : (View) -> Unit {
    override fun invoke(p1: View) {
        with(view) {
            context.copyToClipBoard(shareItem.provideShareUrl())
        }
        alert(R.string.link_copied_message)
    }
}
