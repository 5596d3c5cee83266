/*
 * Builds a report screen for one item passed as a serialized fragment argument. Subclasses supply
 * the title, branch type, id and the item preview view. This base class loads report reasons from
 * the backend, lets the user pick a reason and possibly a sub-reason, and submits the report.
 * refreshData stores the fetched reasons, preselects the first, then calls initReportReasonsUI to
 * wire the picker and rebuild the sub-reason list. The bottom-panel picker writes selectedReason,
 * which reportItem later reads together with the sub-reason list's selection and the message text.
 * Results appear in a ReportResultDialog.
 */
package com.ss.scenes.report

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.ReportReasonsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.report.dialog.ReportResultDialog
import java.io.Serializable

abstract class BaseReportFragment<T: Serializable> : BaseMainFragment() {

    /**
     * Read once, on first access, from the bundle built by newInstance. The cast is unchecked, so
     * the stored object must really be the subclass's T.
     */
    protected val item by lazy {
        arguments?.getSerializable(ARG_ITEMS_TO_REPORT) as T
    }

    abstract val itemTitle: String?
    abstract val branchType: String
    abstract val itemId: Int

    override fun getToolbarTitleRes(): Int? {
        return R.string.report
    }

    // layout ----------------------------------------------------------------------------------------
    override fun getLayoutRes(): Int = R.layout.fragment_report

    /**
     * Each getter searches the view tree on every read and is null when the fragment has no view,
     * so every use goes through a safe call.
     */
    val reportTitleView get() = view?.findViewById<TextView>(R.id.reportTitleView)
    val reportItemContainer get() = view?.findViewById<FrameLayout>(R.id.reportItemContainer)
    val reportMessageAvatarView get() = view?.findViewById<ImageView>(R.id.reportMessageAvatarView)
    val reportCancelButton get() = view?.findViewById<View>(R.id.reportCancelButton)
    val reportSendButton get() = view?.findViewById<View>(R.id.reportSendButton)
    val reportReasonsSpinnerText get() = view?.findViewById<TextView>(R.id.reportReasonsSpinnerText)
    val reportSubReasonTitleView get() = view?.findViewById<TextView>(R.id.reportSubReasonTitleView)
    val reportSubReasonContainer get() = view?.findViewById<View>(R.id.reportSubReasonContainer)
    val reportSubReasonRv get() = view?.findViewById<ReportReasonsRecyclerView>(R.id.reportSubReasonRv)
    val reportMessageView get() = view?.findViewById<TextView>(R.id.reportMessageView)

    // init ------------------------------------------------------------------------------------------
    override fun initContents() {
      initUI()
      initReportReasonsUI()
    }

    private fun initUI() {
      val profile = Pref.user
      // The report_smt string is formatted with the subclass's itemTitle.
      reportTitleView?.text = getString(R.string.report_smt, itemTitle)

      reportItemContainer?.let {
        // Clearing first stops a repeated init from stacking a second preview under the first.
        it.removeAllViews()
        inflateItemInfo(it)
      }

      reportMessageAvatarView?.loadImg(profile?.photo)
      reportCancelButton?.onClick { rvInfo.activity.onBackPressed() }
      reportSendButton?.onClick { reportItem() }
    }

    abstract fun inflateItemInfo(parent: ViewGroup)

    // reasons ---------------------------------------------------------------------------------------
    private var reportReasons: List<ReportReasonResponse>? = null
    private var selectedReason: ReportReasonResponse? = null

    private fun initReportReasonsUI() {
      // Also runs from the async reasons callback, which may arrive after the fragment has been
      // detached.
      if (context == null) return

      // The tap handler is attached only once reasons have loaded, so before refreshData succeeds,
      // tapping the spinner text does nothing.
      reportReasons?.let {
        reportReasonsSpinnerText?.onClick { showInfoPickerPanel() }
      }

      refreshReportSubCategoriesUI()
    }

    private fun showInfoPickerPanel() {
      // The call returns the panel's container view, or null, in which case nothing is prepared.
      showOrHideBottomPanel(true, bottomPanelType = BottomPanelType.ReportReasons)?.let {
        prepareInfoPickerPanel(it)
      }
    }

    private fun prepareInfoPickerPanel(container: View) =
      container.findViewById<ReportReasonsRecyclerView?>(R.id.report_bottom_reasons_rv)?.apply {

      localItems = reportReasons
      selectedItem = selectedReason
      onItemsInteractionListener = object: _BaseRecyclerView.ItemsInteractionListener<ReportReasonResponse> {
        // A pick replaces the main reason, rebuilds the sub-reason list for it and closes the
        // panel.
        override fun onItemSelected(item: ReportReasonResponse) {
          selectedReason = item
          refreshReportSubCategoriesUI()
          showOrHideBottomPanel(false)
        }
      }

      initRecyclerView(orientation = Constants.VERT, heightLimit = true)
      start(this@BaseReportFragment.rvInfo)
    }

    /**
     * The sub-reason section is visible only when the selected reason has sub-categories, and a
     * null selection hides it. Each refresh resets the sub-reason selection to the first option,
     * so an earlier sub-choice is lost when the reason changes.
     */
    private fun refreshReportSubCategoriesUI() {
      reportSubReasonContainer?.showOrHide(selectedReason?.hasSubCategories() == true)
      reportReasonsSpinnerText?.text = selectedReason?.label
      reportSubReasonTitleView?.text = getString(R.string.select_report_subcategory, selectedReason?.label)

      reportSubReasonRv?.apply {
        localItems = selectedReason?.options
        selectedItem = selectedReason?.options?.firstOrNull()

        initRecyclerView(orientation = Constants.VERT, heightLimit = false)
        start(this@BaseReportFragment.rvInfo)
      }
    }

    // data ------------------------------------------------------------------------------------------
    override fun refreshData() {
      showOrHideProgress(true)
      // On success the first reason is preselected, which is null for an empty list. On failure
      // the error is shown and the screen closes.
      subscriptions.add(BackendManager.getItemReportReasons(branchType).subscribe({
        showOrHideProgress(false)
        reportReasons = it
        selectedReason = reportReasons?.firstOrNull()
        initReportReasonsUI()
      }, {
        showOrHideProgress(false)
        alert(it.localizedMessage)
        it.printStackTrace()
        rvInfo.activity.onBackPressed()
      }))
    }

    // report ----------------------------------------------------------------------------------------
    private fun reportItem() {
      var reason = selectedReason
      // The sub-reason list holds the same response type, which is why it can replace the main
      // reason below.
      val subReason = reportSubReasonRv?.selectedItem
      // a reason with sub-categories is reported through its selected sub-reason
      if (reason?.hasSubCategories() == true)
        reason = subReason

      val reasonValue = reason?.value
      val reportMessageView = reportMessageView?.text.toString()

      // A missing value, from no selection or a sub-category list with nothing selected, stops
      // here before any network call.
      if (reasonValue == null) {
        alert("Select reason for your report")
        return
      }

      showOrHideProgress(true)
      subscriptions.add(BackendManager.reportItem(branchType, itemId, reasonValue, reportMessageView).subscribe({
        showOrHideProgress(false)
        // On success the response's errorMessage is passed as the dialog text.
        showReportResultDialog(true, it.errorMessage)
      }, {
        showOrHideProgress(false)
        // On failure the throwable's message is used, or an empty string when it has none.
        showReportResultDialog(false, it.localizedMessage ?: "")
        it.printStackTrace()
      }))
    }

    /**
     * Open so that subclasses can replace how the outcome is presented.
     */
    protected open fun showReportResultDialog(success: Boolean, message: String) {
      ReportResultDialog.newInstance(ReportResultDialog.ReportResult(success, message)).show(childFragmentManager, null)
    }

    companion object {
        const val ARG_ITEMS_TO_REPORT = "arg_items_to_report"

        @Throws(java.lang.IllegalAccessException::class, java.lang.InstantiationException::class)
        inline fun <reified T: BaseReportFragment<*>> newInstance(item: Serializable, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): T {
            // Reflection needs a public no-argument constructor on T, otherwise the declared
            // exceptions are thrown.
            val fragment = T::class.java.newInstance()
            fragment.rvInfoInherited = rvInfoInherited
            // The bundle is sized for the single serialized item it carries.
            val args = Bundle(1)
            args.putSerializable(ARG_ITEMS_TO_REPORT, item)
            fragment.arguments = args

            return fragment as T
        }
    }
}
