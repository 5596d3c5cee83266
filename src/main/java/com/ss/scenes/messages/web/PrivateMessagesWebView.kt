/*
 * WebView that reports itself unscrollable only while isScrolledToTop holds; each scroll query
 * also fires onScrollRefreshListener, which may update that flag for later queries.
 */
package com.ss.scenes.messages.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class PrivateMessagesWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : WebView(context, attrs, defStyle) {

    var onScrollRefreshListener: (() -> Unit)? = null
    var isScrolledToTop = true

    override fun canScrollVertically(direction: Int): Boolean {
        onScrollRefreshListener?.invoke()
        return !isScrolledToTop
    }

}
