/*
 * Reports a song, recording or user from a main fragment. The secondary constructor chosen by the
 * item's type sets the item id, the backend branch and a display title. showReportPanel then
 * fetches the report reasons for that branch, opens the Report bottom panel and wires it up
 * through prepareReportPanel. The panel's send button runs tryToReportItem, which checks the
 * selected reason and posts the report with the typed message. Both backend calls show the
 * fragment's progress indicator, add their subscription to the fragment's subscriptions, and show
 * failures in an alert.
 */
package com.ss.scenes.base

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.widget.ReportReasonsRecyclerView

@Deprecated("Replaced with the ReportFragment")
class ReportingUtils private constructor(val fragment: BaseMainFragment) {

    /**
     * The primary constructor is private, and each of the three secondary constructors sets both
     * lateinit fields, so they are always set before any method runs.
     */
    private lateinit var branch: String
    private lateinit var titleItem: String
    private var itemId: Int = 0

    private var reasonsRV: ReportReasonsRecyclerView? = null
    private var messageInput: EditText? = null

    /**
     * Filled by the success callback in showReportPanel before the panel is prepared;
     * prepareReportPanel passes it to the reasons list.
     */
    internal var reportReasons: List<ReportReasonResponse>? = null

    constructor(
        fragment: BaseMainFragment,
        item: SongResponse
    )
            : this(fragment) {
        this.itemId = item.id
        this.branch = "songs"
        this.titleItem = "Song"
    }

    constructor(
        fragment: BaseMainFragment,
        item: RecordingResponse
    )
            : this(fragment) {
        this.itemId = item.id
        this.branch = "recordings"
        this.titleItem = "Recording"
    }

    constructor(
        fragment: BaseMainFragment,
        item: UserResponse
    )
            : this(fragment) {
        this.itemId = item.id
        this.branch = "users"
        this.titleItem = "User"
    }

    fun showReportPanel() {
        with(fragment) {
            showOrHideProgress(true)
            subscriptions.add(BackendManager
                .getItemReportReasons(branch)
                .subscribe({
                    showOrHideProgress(false)
                    // Closes any open bottom panel first, so that the Report panel is shown fresh.
                    showOrHideBottomPanel(false)
                    reportReasons = it
                    showOrHideBottomPanel(
                        true,
                        bottomPanelType = BottomPanelType.Report
                    )?.let { prepareReportPanel(it) }
                }, {
                    showOrHideProgress(false)
                    alert(it.localizedMessage)
                    it.printStackTrace()
                }))
        }
    }

    internal fun prepareReportPanel(container: View) {
        reasonsRV = container.findViewById(R.id.report_bottom_reasons_rv)
        messageInput = container.findViewById(R.id.report_bottom_message_input)
        val title = container.findViewById<TextView>(R.id.report_bottom_title)
        val sendButton = container.findViewById<View>(R.id.report_bottom_send_button)
        val closeButton = container.findViewById<View>(R.id.report_bottom_cross_button)
        // The reasons list receives the fetched reasons and starts with the fragment's rvInfo; if
        // the view is not found, this step is skipped.
        reasonsRV?.apply {
            localItems = reportReasons
            initRecyclerView(Constants.VERT)
            start(fragment.rvInfo)
        }
        // Formats the title with the item kind, for example "Song" for a song report.
        title.text = App.context.getString(R.string.select_report_reason, titleItem)
        sendButton.onClick { tryToReportItem() }
        closeButton.onClick {
            fragment.showOrHideBottomPanel(false)
        }
    }

    private fun tryToReportItem() {
        val reasonOption = reasonsRV?.selectedItem
        val helpText = messageInput?.text.toString()
        // Only a reason without sub-options can be sent
        val reason: String? =
            if (reasonOption?.options?.isNullOrEmpty() != false) reasonOption?.value else null
        // A null reason shows an alert and returns before any backend call.
        reason ?: run {
            alert("Select reason for your report")
            return@tryToReportItem
        }
        fragment.apply {
            showOrHideProgress(true)
            subscriptions.add(BackendManager
                .reportItem(branch, itemId, reason, helpText)
                .subscribe({
                    showOrHideProgress(false)
                    alert(it.message)
                    showOrHideBottomPanel(false)
                }, {
                    showOrHideProgress(false)
                    alert(it.localizedMessage)
                    it.printStackTrace()
                }))
        }
    }
}
