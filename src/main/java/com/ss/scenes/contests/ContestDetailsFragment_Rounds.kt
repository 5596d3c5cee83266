/*
 * Extension functions on ContestOwnerDetailsFragment that drive creating a contest round.
 * postNewRound either shows a pending-submissions dialog or opens the create-round bottom panel,
 * and initCreateRoundPanel then wires that panel's views. Once the panel's image picker has loaded
 * its items, onImagePickerItemsFetched selects a locally added image. Posting checks the title and
 * description before createRound sends the data to the backend. Both the success and failure paths
 * hide the progress indicator and refresh the fragment's data.
 */
package com.ss.scenes.contests

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.createContestRound
import com.ss.common.backend.api.ContestRoundData
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget.ContestImagePickerRecyclerView
import com.ss.scenes.base.rv.widget.ImagePickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.contests.dialog.ContestsDialogsManager

fun ContestOwnerDetailsFragment.postNewRound() {
    // A new round is blocked only while the contest is in the audition state and the candidacies
    // list holds at least one item; a null view or null item list counts as empty.
    val isRoundExists = contest.isAuditionState() && contestDetailsCandidaciesRV?.items?.isNotEmpty() == true
    if (isRoundExists)
        ContestsDialogsManager.showPendingSubmissionsLeftDialog(childFragmentManager) {}
    else {
        // Panel setup runs only when showOrHideBottomPanel returns a container view; a null result
        // skips it.
        rvInfo.activity.showOrHideBottomPanel(
            true, true, null,
            true, BottomPanelType.CreateContestRound
        )?.let {
            initCreateRoundPanel(this, it)
        }
    }
}

private fun initCreateRoundPanel(fragment: ContestOwnerDetailsFragment,
                                 bottomPanelContainer: View) {
    val closeBottomPanelIcon = bottomPanelContainer.findViewById<View>(R.id.contest_bottom_round_close)
    val titleView = bottomPanelContainer.findViewById<TextView>(R.id.contest_bottom_round_title)
    val titleInput = bottomPanelContainer.findViewById<EditText>(R.id.contest_bottom_round_title_input)
    val descriptionInput = bottomPanelContainer.findViewById<EditText>(R.id.contest_bottom_round_description_input)
    val imagePicker = bottomPanelContainer.findViewById<ImagePickerRecyclerView>(R.id.contest_bottom_round_image_picker_rv)
    val postButton = bottomPanelContainer.findViewById<View>(R.id.contest_bottom_round_post)

    // A null current_round_id selects the first-round title; any other value selects the
    // next-round title.
    titleView.setText(if (fragment.contest.current_round_id == null) R.string.post_first_round else R.string.post_next_round)
    fragment.contestRoundData?.cover
    imagePicker.initRecyclerView(Constants.HORZ, onItemsFetchListener =
    object : _BaseRecyclerView.ItemsFetchListener {
        override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
            // This runs after every fetch, so the selection rule is reapplied whenever the picker
            // reloads its items.
            onImagePickerItemsFetched(fragment, imagePicker, imagePicker.items)
        }
    })
    imagePicker.start(fragment.rvInfo)
    closeBottomPanelIcon.onClick { fragment.rvInfo.activity.showOrHideBottomPanel(false) }
    // The selected cover is read when the button is clicked, so picks made after setup are
    // included.
    postButton.onClick { fragment.tryToCreateRound(titleInput, descriptionInput, imagePicker.selectedItem) }
}

private fun onImagePickerItemsFetched(fragment: ContestOwnerDetailsFragment,
                                      recyclerView: ImagePickerRecyclerView?,
                                      items: ArrayList<ViewType>) {
    // When the picker holds a local image, the item at position 1 becomes the selection and only
    // that row is redrawn; an item there that is not an ImagePickerItem leaves the selection null.
    if (recyclerView?.localImage != null) {
        recyclerView.selectedItem = items[1] as? ImagePickerItem
        recyclerView.adapter?.notifyItemChanged(1)
    }
}

fun ContestOwnerDetailsFragment.initCoverSectionUI() {
    // The picker is looked up in the fragment's own view, so nothing happens when the view is null
    // or lacks the picker.
    view?.findViewById<ContestImagePickerRecyclerView>(R.id.contest_bottom_round_image_picker_rv)?.let { recyclerView ->
        recyclerView.initRecyclerView(Constants.HORZ, onItemsFetchListener =
        object : _BaseRecyclerView.ItemsFetchListener {
            override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                onImagePickerItemsFetched(this@initCoverSectionUI, recyclerView, recyclerView.items)
            }
        })
        recyclerView.start(rvInfo)
    }
}

fun ContestOwnerDetailsFragment.openRoundImage(item: ImagePickerItem) {
    // The search runs over the activity's view tree, so a missing activity or picker makes this
    // call do nothing.
    activity?.findViewById<ContestImagePickerRecyclerView?>(R.id.contest_bottom_round_image_picker_rv)?.addLocalImage(item)
}

fun ContestOwnerDetailsFragment.prepareContestRoundInfo(): ContestRoundData? {
    // Any of the three views being absent makes the whole result null, not a partly filled
    // ContestRoundData.
    val titleInput = activity?.findViewById<EditText>(R.id.contest_bottom_round_title_input) ?: return null
    val descriptionInput = activity?.findViewById<EditText>(R.id.contest_bottom_round_description_input) ?: return null
    val imagePicker = activity?.findViewById<ContestImagePickerRecyclerView?>(R.id.contest_bottom_round_image_picker_rv) ?: return null

    return ContestRoundData(titleInput.text?.toString(), descriptionInput.text?.toString(), imagePicker.selectedItem)
}

fun ContestOwnerDetailsFragment.tryToCreateRound(
    titleInput: EditText,
    descriptionInput: EditText,
    cover: ImagePickerItem?
) {
    hideKeyboard()

    val titleText = titleInput.text
    val descriptionText = descriptionInput.text
    // Errors are cleared first so that a message from an earlier attempt does not stay after the
    // field becomes valid.
    titleInput.error = null
    descriptionInput.error = null

    // The title is checked before the description, so each attempt marks and focuses at most one
    // field; whitespace-only text such as "  " counts as blank.
    if (titleText.isNullOrBlank()) {
        titleInput.error = getString(R.string.error_field_required)
        titleInput.requestFocus()
    } else if (descriptionText.isNullOrBlank()) {
        descriptionInput.error = getString(R.string.error_field_required)
        descriptionInput.requestFocus()
    } else
        createRound(ContestRoundData(titleText?.toString(), descriptionText?.toString(), cover))
}

fun ContestOwnerDetailsFragment.createRound(data: ContestRoundData) {
    showOrHideProgress(true)

    // A null contest_id is sent as an empty string; the request is added to subscriptions along
    // with the fragment's other requests.
    subscriptions.add(BackendManager.createContestRound(contest.contest_id.orEmpty(), data)
        .subscribe({
            showOrHideProgress(false)
            alert(it.message.toString())
            // Only the success path closes the panel; on failure it stays open with the entered
            // text kept.
            showOrHideBottomPanel(false)
            refreshData()
        }, {
            showOrHideProgress(false)
            alert(it.localizedMessage)
            refreshData()
        }))
}
