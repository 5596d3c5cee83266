/*
 * Sets up a WebView with JavaScript and storage turned on, and supplies a chrome client that logs
 * console output, sends file chooser requests to the PhotoPicker and shows JavaScript prompts as
 * native dialogs. Links go first to deep-link parsing, then to in-app URL parsing, and only then
 * to an external ACTION_VIEW intent. A pending chooser callback is shared state: onShowFileChooser
 * stores it and onPhotoPicked answers it. After release nulls webView, prompts are no longer shown
 * and onBack returns false.
 */
package com.ss.common.layout

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.isAppInNightMode
import com.ss.common.extensions.requestFocusForInput
import com.ss.common.share.url.SharedUrl
import com.ss.common.share.url.SharedUrlsManager
import com.ss.scenes.base.PhotoPicker

@SuppressLint("SetJavaScriptEnabled")
abstract class BaseWebViewManager(
    protected var webView: WebView?,
    protected var photoPicker: PhotoPicker? = null
) {

    /**
     * Recomputed on each read: "nightmode=" followed by the string form of isAppInNightMode's
     * result for the current activity.
     */
    protected val nightModeString: String
        get() = "nightmode=" + isAppInNightMode(App.activity)

    /**
     * The one pending file-chooser callback, kept until onPhotoPicked answers it or a new chooser
     * request replaces it.
     */
    private var lastPickerCallback: ValueCallback<Array<Uri>?>? = null

    @SuppressLint("SetJavaScriptEnabled")
    protected fun configureWebView(webView: WebView, backgroundColor: Int = getColorFromApp(R.color.ss_blue_really_dark, webView.context), enableHardwareLayerType: Boolean = true) {
        webView.setBackgroundColor(backgroundColor)
        webView.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // The hardware layer is used on KitKat and newer only when the flag allows it, while
            // older versions always get a software layer whatever the flag says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (enableHardwareLayerType) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        }
    }

    protected fun getDefaultWebChromeClient(consoleTag: String = "WebViewManager"): WebChromeClient {
        return object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                logd(consoleTag, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId())
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>?>?,
                                           fileChooserParams: FileChooserParams?): Boolean {
                // A callback still waiting is answered with null before it is replaced, so the
                // earlier chooser request is not left pending.
                lastPickerCallback?.onReceiveValue(null)
                // Without a photoPicker the callback is not kept and false is returned, which
                // tells WebView this client did not handle the request.
                lastPickerCallback = if (photoPicker != null) filePathCallback else null

                if (lastPickerCallback != null) {
                    photoPicker?.selectExistingPhoto()
                }

                return lastPickerCallback != null
            }

            override fun onJsPrompt(view: WebView?,
                                    url: String?,
                                    message: String?,
                                    defaultValue: String?,
                                    result: JsPromptResult?): Boolean {
                // A null message or default value arrives here as the text "null", because
                // toString on a nullable Kotlin value produces that string.
                showPromptDialog(message.toString(), defaultValue.toString(), result)
                // Returning true claims the prompt, so the dialog's buttons or editor action must
                // later confirm or cancel result.
                return true
            }
        }
    }

    private fun showPromptDialog(title: String, defaultValue: String, result: JsPromptResult?) {
        App.activity.hideKeyboard()

        // The dialog needs the WebView's context, so once release has nulled webView no dialog is
        // shown.
        val context = webView?.context ?: return

        val promptView = LayoutInflater.from(context).inflate(R.layout.dialog_webview_prompt, null)

        with(AlertDialog.Builder(context)) {
            setView(promptView)

            val input = promptView.findViewById<EditText>(R.id.webViewPromptInput)
            val titleView = promptView.findViewById<TextView>(R.id.webViewPromptTitle)

            titleView.text = title
            input.setText(defaultValue)

            context.requestFocusForInput(input, true)

            setPositiveButton("OK") { di: DialogInterface, _: Int ->
                result?.confirm(input.text.toString())
                di.cancel()
            }.setOnCancelListener { _: DialogInterface ->
                result?.cancel()
            }.setNegativeButton("Cancel") { _: DialogInterface, _: Int ->
                result?.cancel()
            }

            val dialog = create()

            dialog.show()

            // Pressing Enter or the IME done action confirms with the typed text, just like OK,
            // and then closes the dialog.
            input.setOnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
                if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    result?.confirm(view.text.toString())
                    dialog.cancel()
                    true
                } else false
            }
        }
    }

    /**
     * Deep links are tried first through the callback. Only when none matches does
     * handleUrlInternally run, and any exception it throws, such as having no app to view the URL,
     * is printed instead of passed on.
     */
    protected fun interceptUrl(url: String, externalLinkAllowed: Boolean = true) {
        SharedUrlsManager.parseUrlForDeepLinks(App.weakActivity, url) { sharedUrl: SharedUrl? ->
            if (sharedUrl != null) {
                val fragment = sharedUrl.provideFragment()
                (App.weakActivity)?.gotoFragment(fragment, 0, true)
            } else try {
                handleUrlInternally(url, externalLinkAllowed)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * In-app URLs recognised by parseUrl open their fragment. Any other URL opens externally only
     * when externalLinkAllowed is true and is otherwise ignored, and nothing happens without a
     * live activity.
     */
    private fun handleUrlInternally(url: String, externalLinkAllowed: Boolean = true) {
        val activity = App.weakActivity ?: return
        val intent: SharedUrl?
        intent = SharedUrlsManager.parseUrl(url)
        if (intent != null) {
            val fragmentForTrack = intent.provideFragment()
            activity.gotoFragment(fragmentForTrack)
        } else if (externalLinkAllowed) {
            activity.startActivity(Intent(Intent.ACTION_VIEW).also {
                it.data = Uri.parse(url)
            })
        }
    }

    /**
     * Passes the picked image to the waiting chooser and clears it, so a pick that arrives with no
     * pending request is only logged.
     */
    fun onPhotoPicked(uri: Uri) {
        logd("WebViewManager", "image picked " + (lastPickerCallback != null))
        lastPickerCallback?.onReceiveValue(arrayOf(uri))
        lastPickerCallback = null
    }

    open fun release() {
        webView = null
    }

    /**
     * Returns true when the WebView handled back by going back in its history; false leaves back
     * handling to the caller.
     */
    open fun onBack(): Boolean {
        webView?.apply {
            if (canGoBack()) {
                goBack()
                return true
            }
        }

        return false
    }

}
