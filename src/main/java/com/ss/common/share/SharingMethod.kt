/*
 * Wires a share button in an inflated layout to one share item and gives subclasses helpers to
 * build and send the share. init must run before anything else: it stores the item, finds the
 * optional message input and the action view by the id given to the constructor, and sets the
 * click. On click, the subclass's shareItem gets the item and the typed message. It can then merge
 * the item's URL with that message, wrap the result in a plain-text send intent, and try packages
 * in order.
 */
package com.ss.common.share

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.common.share.items.BaseShareItem

abstract class SharingMethod<I : Shareable, T : BaseShareItem<I>>(
        private val actionViewId: Int
) {

    protected lateinit var item: T

    /**
     * The message is read at click time, so text typed after init is included; a layout without
     * the input gives a null message.
     */
    fun init(item: T, viewGroup: View) {
        this.item = item
        val text = viewGroup.findViewById<EditText>(R.id.shareMessageInput)

        val view = viewGroup.findViewById<View>(actionViewId)
        view.onClick {
            shareItem(item, text?.text?.toString())
        }
    }

    protected abstract fun shareItem(item: T, message: String?)

    /**
     * Example: message "Hi" and url "u" give "Hi\n\nu\n"; a null or blank message gives just
     * "u\n".
     */
    protected fun prepareShareMessage(shareUrl: String?, message: String?): String {
        var body = ""
        if (!message.isNullOrBlank()) {
            body += "$message\n\n"
        }
        body += "$shareUrl\n"
        return body
    }

    protected fun prepareShareIntent(message: String?, subject: String? = "SingSnap App"): Intent {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        return sendIntent
    }

    /**
     * Tries the packages in order and stops at the first startActivity that does not throw. If
     * every attempt fails, or no package is passed, an alert names the app as not installed.
     */
    protected fun startShareIntent(name: String, intent: Intent, vararg packages: String) {
        val activity = App.activity
        for (packageName in packages) {
            try {
                intent.`package` = packageName
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        alert("$name is not installed")
    }

    protected fun generateShareUrl(item: T, onResult: (Uri?) -> Unit) {
        onResult(Uri.parse(item.provideShareUrl().toString()))
    }

    protected fun generateShareUrlMerged(item: T, message: String?, onResult: (String) -> Unit) {
        generateShareUrl(item) { uri ->
            val merged = prepareShareMessage(uri?.toString(), message)
            onResult(merged)
        }
    }
}
