/*
 * Splits the text of a multi-autocomplete field into '@' mentions. A token runs from the '@'
 * before the cursor up to the next space. A chosen suggestion becomes "@name " with a MentionSpan
 * whose user id comes from an optional provider.
 */
package com.ss.common.layout.mentions

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

class MentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {
    private var userIdProvider: UserIdProvider? = null

    private val tokenChar: Char = '@'

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor

        while (i > 0 && text[i - 1] != tokenChar) {
            i--
        }
        // Steps back onto the '@' so it is part of the token, and clamps to 0 when no '@' exists;
        // for example "hi @jo" with cursor 6 gives 3.
        i--

        return Math.max(i, 0)
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        val len = text.length

        var i = cursor

        while (i < len) {
            val c = text[i]

            if (c == ' ') {
                return i
            } else {
                i++
            }
        }

        return len
    }

    override fun terminateToken(text: CharSequence): CharSequence {
        var i = text.length

        while (i > 0 && text[i - 1] == ' ') {
            i--
        }

        // Text that already ends in '@', ignoring trailing spaces, is returned unchanged.
        if (i > 0 && text[i - 1] == tokenChar) {
            return text
        } else {
            // Spanned input keeps its own spans, shifted by one for the prefixed '@', and gets no
            // new MentionSpan.
            if (text is Spanned) {
                val sp = SpannableString(tokenChar.toString() + text + " ")
                TextUtils.copySpansFrom(text, 0, text.length,
                        Any::class.java, sp, 1)
                return sp
            } else {
                val userId = userIdProvider?.provideId(text.toString())
                val span = SpannableStringBuilder("$tokenChar" + text)
                // The span covers the '@' and the name but not the space appended after it.
                span.setSpan(MentionSpan.createInputSpan(userId), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.append(" ")
                return span
            }
        }
    }

    fun setupUserIdProvider(userIdProvider: UserIdProvider) {
        this.userIdProvider = userIdProvider
    }
}
