/*
 * Builds a configurable alert dialog from an inflated layout with a pulsing icon, title, message,
 * OK, cancel and close controls and a progress view. Callers set the public fields before the
 * dialog is shown. onCreateDialog inflates the layout, restores those fields from the saved bundle
 * when one exists, and then initContent binds them to views found by id, skipping any id the
 * layout lacks. onSaveInstanceState writes the fields back, but the click listeners are not saved.
 * The OK, cancel and close controls each dismiss the dialog before calling their listener, and a
 * dialog cancel also reaches onCancelClickListener.
 */
package com.ss.scenes.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getIntNullable
import com.ss.common.extensions.putIntNullable
import com.ss.common.extensions.showOrHide
import java.lang.ref.WeakReference

open class BaseUIDialogFragment : BaseDialogFragment() {

    /**
     * A state names a layer view by id; resolveContext finds that view in the dialog's content and
     * runs the action on it. It does nothing if the content reference is cleared or the id is
     * absent.
     */
    interface BaseDialogState {

        fun getLayerId(): Int
        fun states(): Array<BaseDialogState>

        fun resolveContext(dialog: BaseUIDialogFragment, action: (layer: View) -> Unit) {
            dialog.contentView?.get()?.findViewById<View>(getLayerId())?.run {
                action(this)
            }
        }
    }

    companion object {
        private const val FIELD_TITLE = "state_field_title"
        private const val FIELD_MESSAGE = "state_field_message"
        private const val FIELD_PULSE_ICON = "state_pulse_icon"
        private const val FIELD_PULSE_COLOR = "state_pulse_color"
        private const val FIELD_OK_BUTTON_TEXT = "state_ok_button_text"
        private const val FIELD_IS_CANCEL_VISIBLE = "state_is_cancel_visible"
        private const val FIELD_IS_CLOSE_VISIBLE = "state_is_close_visible"
    }

    var pulseIconRes: Int? = null
    /**
     * This is read once at construction; a restored bundle overwrites it.
     */
    var pulseIconColor = getColorFromApp(R.color.ss_cyan)
    var titleText: String? = null
    var contentText: String? = null
    var okButtonText: String? = null
    var isCancelButtonVisible = true
    var isCloseButtonVisible = false

    var onCancelClickListener: View.OnClickListener? = null
    var onOkClickListener: View.OnClickListener? = null

    override fun isCancelable(): Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = context!!.inflate(getLayoutRes())
        // This is held weakly so that resolveContext and showOrHideProgress can reach the views
        // later; they get null once the view is collected.
        this.contentView = WeakReference(contentView)

        // Restoring runs before initContent, so recreated dialogs bind the saved values rather
        // than the defaults.
        savedInstanceState?.apply {
            titleText = getString(FIELD_TITLE)
            contentText = getString(FIELD_MESSAGE)
            // This pairs with putIntNullable so that a missing icon stays null and the pulse view
            // stays hidden.
            pulseIconRes = getIntNullable(FIELD_PULSE_ICON)
            pulseIconColor = getInt(FIELD_PULSE_COLOR)
            okButtonText = getString(FIELD_OK_BUTTON_TEXT)
            isCancelButtonVisible = getBoolean(FIELD_IS_CANCEL_VISIBLE)
            isCloseButtonVisible = getBoolean(FIELD_IS_CLOSE_VISIBLE)
        }

        initContent(contentView)

        return AlertDialog.Builder(context!!)
            .setView(contentView)
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putString(FIELD_TITLE, titleText)
            putString(FIELD_MESSAGE, contentText)
            putIntNullable(FIELD_PULSE_ICON, pulseIconRes)
            putInt(FIELD_PULSE_COLOR, pulseIconColor)
            putString(FIELD_OK_BUTTON_TEXT, okButtonText)
            putBoolean(FIELD_IS_CANCEL_VISIBLE, isCancelButtonVisible)
            putBoolean(FIELD_IS_CLOSE_VISIBLE, isCloseButtonVisible)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A null view is passed here because the cancel does not come from a click.
        onCancelClickListener?.onClick(null)
    }

    open fun getLayoutRes(): Int = R.layout.dialog_base_ui

    protected open fun initContent(contentView: View) {
        contentView.findViewById<PulseView>(R.id.dialog_base_pulse_view)?.apply {
            if (pulseIconRes != null) {
                visibility = View.VISIBLE
                setIconRes(pulseIconRes!!)
                setPulseColor(pulseIconColor)
                startPulse()
            } else {
                visibility = View.GONE
            }
        }

        contentView.findViewById<TextView>(R.id.dialog_base_title)?.run {
            text = titleText
        }

        // Regular content is shown below a title; the bold variant replaces it when there is no title
        contentView.findViewById<TextView>(R.id.dialog_base_content)?.run {
            text = contentText

            val isTitleVisible = titleText.isNullOrBlank().not()
            // For example, title "A" with message "B" shows this view and hides the bold one. A
            // blank title with message "B" shows only the bold one, and a blank message hides
            // both.
            val isContentVisible = contentText.isNullOrBlank().not() && isTitleVisible
            showOrHide(isContentVisible)
        }

        contentView.findViewById<TextView>(R.id.dialog_base_content_bold)?.run {
            text = contentText

            val isTitleVisible = titleText.isNullOrBlank().not()
            val isContentVisible = contentText.isNullOrBlank().not() && isTitleVisible.not()
            showOrHide(isContentVisible)
        }

        contentView.findViewById<TextView>(R.id.dialog_base_cancel_button)?.apply {
            initCancelButton(this)
        }

        contentView.findViewById<TextView>(R.id.dialog_base_ok_button)?.apply {
            initOkButton(this)
        }

        contentView.findViewById<View>(R.id.dialog_base_close)?.run {
            showOrHide(isCloseButtonVisible)

            onClick {
                dismiss()
                onCancelClickListener?.onClick(getView())
            }
        }

        // The placeholder is shown exactly when the close control is hidden, so the two are never
        // visible together.
        contentView.findViewById<View>(R.id.dialog_base_close_placeholder)?.run {
            showOrHide(isCloseButtonVisible.not())
        }
    }

    private fun initOkButton(view: TextView) {
        // When okButtonText is null, the layout's own button text is kept.
        okButtonText?.let { view.text = it }

        view.onClick {
            dismiss()
            onOkClickListener?.onClick(view)
        }
    }

    private fun initCancelButton(view: TextView) {
        view.showOrHide(isCancelButtonVisible)

        view.onClick {
            dismiss()
            onCancelClickListener?.onClick(view)
        }
    }

    protected fun showOrHideProgress(isVisible: Boolean, isLocal: Boolean = false) {
        // isLocal skips the activity-wide indicator; the dialog's own progress view is toggled
        // either way.
        if (!isLocal) {
            App.activity.showOrHideProgress(isVisible)
        }

        contentView?.get()?.findViewById<View>(R.id.dialog_base_progress)?.showOrHide(isVisible)
    }
}
