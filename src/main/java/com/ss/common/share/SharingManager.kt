/*
 * Builds and shows the share dialog for one BaseShareItem. It inflates panel_share, lets the item
 * draw its own preview and fill in its default message, hands the finished panel to each sharing
 * method, and then shows it in an AlertDialog. When no fragment is given, App.activity supplies
 * the context. The close button is wired last, because it needs the dialog that show() returns.
 */
package com.ss.common.share

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.share.items.BaseShareItem
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import rx.subscriptions.CompositeSubscription

object SharingManager {

    /**
     * With no fragment, both the activity and the RVInfo come from App.activity.
     */
    fun showSharePanel(shareItem: BaseShareItem<*>) = showSharePanel(null, shareItem)

    /**
     * Shows the share panel for [shareItem]: what is shared, a message to go with it (the item's
     * default message to start with) and the ways to send it.
     */
    fun showSharePanel(fragment: BaseFragment?, shareItem: BaseShareItem<*>) {
        val activity = fragment?.activity ?: App.activity
        // This fallback RVInfo gets its own new CompositeSubscription rather than a fragment's.
        val rvInfo = fragment?.rvInfo ?: _BaseRecyclerView.RVInfo(App.activity, CompositeSubscription())
        // The panel is inflated with no parent, because setView attaches it to the dialog later.
        val panel = LayoutInflater.from(activity).inflate(R.layout.panel_share, null) as ViewGroup

        panel.findViewById<TextView>(R.id.sharePanelTitle)?.setText(shareItem.titleRes)
        panel.findViewById<ViewGroup>(R.id.sharePanelItemContainer)?.let { container ->
            LayoutInflater.from(activity).inflate(shareItem.layoutRes, container, true)
            // The item's layout is attached to the container first, so initItemInfo can find its
            // views inside the container.
            shareItem.initItemInfo(container, rvInfo)
        }
        panel.findViewById<EditText>(R.id.shareMessageInput)?.setText(shareItem.provideDefaultShareMessage())

        // The star-projected item is cast so it fits the sharing methods' type; erasure means
        // nothing is checked at runtime here.
        @Suppress("UNCHECKED_CAST")
        val item = shareItem as BaseShareItem<Shareable>
        // Every method gets the item and the filled-in panel before the dialog is shown.
        sharingMethods().forEach { it.init(item, panel) }

        val dialog = AlertDialog.Builder(activity)
                .setView(panel)
                .show()
        // Wired after show() because the click dismisses this exact dialog instance.
        panel.findViewById<TextView>(R.id.sharePanelClose)?.onClick { dialog.dismiss() }
    }

    /**
     * A new list of methods is made on each call; it holds only Twitter.
     */
    private fun sharingMethods(): List<SharingMethod<Shareable, BaseShareItem<Shareable>>> = listOf(
            TwitterSharingMethod()
    )
}
