/*
 * Turns an AutoCompleteTextView and a TagContainerLayout into a tag editor. Text is committed as a
 * tag by Enter or Done, by typing whitespace, or by picking a suggestion. Every path goes through
 * addNewTag, which normalises the text with prepareTag and skips blank and duplicate tags. The
 * cross on a tag removes it, and the other tag callbacks do nothing. Nothing is wired unless both
 * views are non-null. Suggestions come from a new TagsSuggestionsAdapter tied to rvInfo.
 */
package com.ss.common.layout.utils

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.mcxiaoke.koi.ext.containsWhitespace
import com.pawegio.kandroid.KTextWatcher
import com.ss.common.extensions.prepareTag
import com.ss.common.extensions.toCamelCase
import com.ss.common.layout.tags.TagsSuggestionsAdapter
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.rv.widget._BaseRecyclerView

object TagsInputUtils {

    fun prepareInputs(rvInfo: _BaseRecyclerView.RVInfo, tagInput: AutoCompleteTextView?, tagsContainer: TagContainerLayout?) {
        if (tagInput != null && tagsContainer != null) {
            tagInput.setOnEditorActionListener { v, actionId, event ->
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    val text = v.text.toString()
                    // Text containing whitespace is merged into one tag by toCamelCase before it
                    // is added.
                    val tagText = if (text.containsWhitespace()) text.toCamelCase() else text
                    addNewTag(tagText, tagsContainer)
                    v.text = ""
                    // Returning true consumes the action after the field has been cleared.
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

            val watcher = KTextWatcher()
            watcher.onTextChanged { text, _, _, _ ->
                if (text != null && text.containsWhitespace()) {
                    // Whitespace commits every word before the last and leaves the last fragment in
                    // the field. "rock pop" adds "rock" and keeps "pop". "rock " adds "rock" and
                    // leaves "". The setText re-enters this listener, but the remaining text has
                    // no whitespace, so it stops.
                    val inputTags = tagInput.text.toString().map { if (it.isWhitespace()) ' ' else it }.joinToString("").split(" ")
                    if (inputTags.isNotEmpty()) {
                        inputTags.dropLast(1).forEach { addNewTag(it, tagsContainer) }
                    }
                    tagInput.setText(inputTags.lastOrNull().toString())
                }
            }
            tagInput.addTextChangedListener(watcher)

            // A new adapter is created on each call, and the activity is used as its Context.
            val adapter = TagsSuggestionsAdapter(rvInfo, rvInfo.activity as Context)
            tagInput.setAdapter(adapter)
            // The field already holds the chosen suggestion's text when this runs, so that text
            // becomes the tag and the field is then cleared.
            tagInput.setOnItemClickListener { _, _, _, _ ->
                addNewTag(tagInput.text.toString(), tagsContainer)
                tagInput.setText("")
            }

            tagsContainer.setTagTypeface(FontsManager.boldFont.value)
            tagsContainer.setOnTagClickListener(object : TagView.OnTagClickListener {
                override fun onSelectedTagDrag(position: Int, text: String?) {
                }

                override fun onTagLongClick(position: Int, text: String?) {
                }

                // Removes the tag immediately by its position, without the confirmation dialog
                // below.
                override fun onTagCrossClick(position: Int) {
                    tagsContainer.removeTag(position)
                }

                override fun onTagClick(position: Int, text: String?) {
                }

            })
        }
    }

    fun addNewTag(text: String, tagsContainer: TagContainerLayout) {
        val preparedText = text.prepareTag()
        // The blank check uses the raw text, while the duplicate check uses the prepared form, so
        // two inputs that prepare to the same tag add it only once.
        if (text.isNotBlank() && !tagsContainer.tags.contains(preparedText)) {
            tagsContainer.addTag(preparedText)
        }
    }

    /**
     * Asks for confirmation and removes the tag at tagPosition only when Delete is pressed. Cancel
     * just dismisses the dialog. The position is captured when the dialog is built.
     */
    private fun showRemoveTagDialog(tagPosition: Int, text: String, context: Context, tagsContainer: TagContainerLayout) {
        AlertDialog.Builder(context)
                .setTitle("Remove tag")
                .setMessage("Are you sure you want to delete \"$text\" tag?")
                .setPositiveButton("Delete") { dialog, which ->
                    tagsContainer.removeTag(tagPosition)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

}
