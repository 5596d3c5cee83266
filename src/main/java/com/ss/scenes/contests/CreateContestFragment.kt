/*
 * A form screen for creating a contest: the user fills in text fields, switches, two item pickers,
 * a cover image and a start date and time, then posts it to the backend. Every widget getter looks
 * up the view again on each access, and the form state lives in _contestData, selectedDateTime and
 * the two selected picker items. onCreate restores a serialized ContestData, and initContents then
 * builds the UI and copies that data back into the widgets. Posting runs tryToCreateContest for
 * validation, then createContest, which builds the payload with prepareContestInfo. The date
 * picker opens the time picker once a date is chosen.
 */
package com.ss.scenes.contests

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.createContest
import com.ss.common.backend.api.ContestData
import com.ss.common.backend.api.ContestJoinType
import com.ss.common.backend.api.ImagePickerItem
import com.ss.common.backend.api.ImageResponse
import com.ss.common.backend.api.ImageType
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDateTime
import com.ss.common.extensions.getMentionedUsers
import com.ss.common.extensions.prepareMentionsString
import com.ss.common.extensions.prepareMentionsStringForUpload
import com.ss.common.extensions.setupMentionsProvider
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.DetailsSwitchView
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget.ContestImagePickerRecyclerView
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.showInfoPickerPanel
import com.ss.scenes.contests.dialog.ContestsDialogsManager
import java.util.Calendar
import java.util.Date
import kotlin.reflect.KMutableProperty0

/**
 * Allows user to create a contest by filling a form.
 */
open class CreateContestFragment(): BaseMainFragment(), PhotoPickerFragment {

    /**
     * FIELD_CONTEST_DATA is the bundle key shared by onCreate and onSaveInstanceState;
     * MIN_USERS_COUNT is the lower bound checked in tryToCreateContest.
     */
    companion object {
        private const val FIELD_CONTEST_DATA = "contest_data"
        const val MIN_USERS_COUNT = 2
    }

    /**
     * Each getter calls findViewById on every access and yields null while the fragment has no
     * view, which is why every use goes through ?.
     */
    val createContestsRounds: View? get() = view?.findViewById(R.id.createContestsRounds)
    val createContestsRoundsText: TextView? get() = view?.findViewById(R.id.createContestsRoundsText)
    val createContestsMaxRoundLength: View? get() = view?.findViewById(R.id.createContestsMaxRoundLength)
    val createContestsMaxRoundLengthText: TextView? get() = view?.findViewById(R.id.createContestsMaxRoundLengthText)
    val createContestsOpenMbSection: View? get() = view?.findViewById(R.id.createContestsOpenMbSection)
    val createContestsName: EditText? get() = view?.findViewById(R.id.createContestsName)
    val createContestsDescription: MultiAutoCompleteTextView? get() = view?.findViewById(R.id.createContestsDescription)
    val createContestsMinUsers: EditText? get() = view?.findViewById(R.id.createContestsMinUsers)
    val recordDetailsContestsStartDate: View? get() = view?.findViewById(R.id.recordDetailsContestsStartDate)
    val createContestsPost: View? get() = view?.findViewById(R.id.createContestsPost)
    val createContestsJoinTypeRV: InfoPickerRecyclerView? get() = view?.findViewById(R.id.createContestsJoinTypeRV)
    val createContestsMinUsersSection: View? get() = view?.findViewById(R.id.createContestsMinUsersSection)
    val createContestsImagePickerRV: ContestImagePickerRecyclerView? get() = view?.findViewById(R.id.createContestsImagePickerRV)

    val createContestsStartDateSpinner: TextView? get() = view?.findViewById(R.id.createContestsStartDateSpinner)
    val createContestsMultipleSubmissions: DetailsSwitchView? get() = view?.findViewById(R.id.createContestsMultipleSubmissions)
    val createContestsNewRecordingOnly: DetailsSwitchView? get() = view?.findViewById(R.id.createContestsNewRecordingOnly)
    val createContestsJudgingCriteria: EditText? get() = view?.findViewById(R.id.createContestsJudgingCriteria)
    val createContestsRulesAndGuide: EditText? get() = view?.findViewById(R.id.createContestsRulesAndGuide)
    val createContestsPrizes: EditText? get() = view?.findViewById(R.id.createContestsPrizes)

    override fun getToolbarTitleRes(): Int? = R.string.create_contest

    /**
     * Reading contestData creates an empty ContestData on first access and stores it. _contestData
     * stays null until then, unless it is restored or set by openImage, so initContestInfo only
     * fills widgets when such data exists.
     */
    protected val contestData: ContestData get() = _contestData ?: ContestData().also { _contestData = it }
    protected var _contestData: ContestData? = null
    protected var selectedDateTime: Date? = null

    /**
     * Eleven entries: index 0 is "Not Specified" with value 0, followed by 1 to 10. Value 0
     * becomes a null roundsCount in prepareContestInfo.
     */
    private val roundsCountItems: MutableList<SimpleInfoSpinnerItem<Int>> = (1..10).map { SimpleInfoSpinnerItem(it.toString(), it) }.toMutableList().also {
        it.add(0, SimpleInfoSpinnerItem("Not Specified", 0))
    }
    /**
     * Defaults to the "Not Specified" entry.
     */
    internal var selectedRoundsCountItem: SimpleInfoSpinnerItem<Int>? = roundsCountItems.first()
    /**
     * Seven entries with values 1 to 7, labelled by the count extension with a "day" suffix.
     */
    private val roundsLengthItems: List<SimpleInfoSpinnerItem<Int>> = (1..7).map {
        SimpleInfoSpinnerItem(it.count(suffix = "day"), it)
    }
    /**
     * Defaults to the 7-day entry.
     */
    internal var selectedRoundLengthItem: SimpleInfoSpinnerItem<Int>? = roundsLengthItems.last()

    override fun getLayoutRes(): Int = R.layout.fragment_create_contest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // This runs before initContents, so initContestInfo sees the restored data.
            _contestData = savedInstanceState.getSerializable(FIELD_CONTEST_DATA) as ContestData
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            // The snapshot is built from the current widgets. If building it throws, the error is
            // only logged and the bundle has no contest entry.
            outState.putSerializable(FIELD_CONTEST_DATA, prepareContestInfo())
        } catch (e: Exception) {
            logd("savedInstanceState", "onSaveInstanceState Failed}")
            e.printStackTrace()
        }
        super.onSaveInstanceState(outState)
    }

    override fun initContents() {
        // The cover picker is initialised before initContestInfo, which may add a restored local
        // image to it.
        initUI()
        initCoverSectionUI()
        initContestInfo()
    }

    private fun refreshPickersUI() {
        // Passing property references lets the generic prepareItemPicker both read and write the
        // two selected-item fields.
        prepareItemPicker(createContestsRounds, createContestsRoundsText, roundsCountItems, this::selectedRoundsCountItem)
        prepareItemPicker(createContestsMaxRoundLength, createContestsMaxRoundLengthText, roundsLengthItems, this::selectedRoundLengthItem)
    }

    open fun initUI() {
        // This section is always hidden on this screen.
        createContestsOpenMbSection?.visibility = View.GONE
        createContestsDescription?.let {
            // Enables user mentions while typing the description; prepareContestInfo later
            // converts them with prepareMentionsStringForUpload.
            it.setupMentionsProvider(rvInfo)
        }
        recordDetailsContestsStartDate?.onClick {
            showDatePicker()
        }
        createContestsPost?.onClick {
            hideKeyboard()
            onPostAction()
        }
    }

    /**
     * init join type spinner
     */
    private fun initJoinTypeUI() {
        createContestsJoinTypeRV?.let {
            // The options are all ContestJoinType values, and the pre-selected one comes from
            // contestData.joinType. Picking an item writes it back to contestData and re-evaluates
            // the min-users section.
            it.localItems = ContestJoinType.values().toList()
            it.selectedItem = contestData.joinType
            it.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
                override fun onItemSelected(item: InfoSpinnerItem) {
                    this@CreateContestFragment.contestData.joinType = item as ContestJoinType
                    this@CreateContestFragment.refreshMaxUsersCountUI()
                }
            }
            it.initRecyclerView(Constants.HORZ)
            it.start(rvInfo)
        }
    }

    private fun refreshMaxUsersCountUI() {
        createContestsMinUsersSection?.let {
            // Shown only when the join type does not require submitting a recording. The same
            // condition gates the min-users checks in tryToCreateContest and minUsersCount in
            // prepareContestInfo.
            it.showOrHide(!contestData.joinType.submitRecording)
        }
    }

    /**
     * init contest's thumbnail spinner
     */
    private fun initCoverSectionUI() {
        createContestsImagePickerRV?.let {
            // After every fetch, onImagePickerItemsFetched gets a chance to re-apply the selection
            // of a local image.
            it.initRecyclerView(Constants.HORZ, onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    onImagePickerItemsFetched(it, it.items)
                }
            })
            it.start(rvInfo)
        }
    }

    protected open fun onImagePickerItemsFetched(rv: _BaseRecyclerView<ImagePickerItem>, items: ArrayList<ViewType>) {
        // When a local image was added, the item at position 1 becomes selected and is redrawn.
        // This needs at least two fetched items, otherwise items[1] throws.
        if (createContestsImagePickerRV?.localImage != null) {
            rv.selectedItem = items[1] as? ImagePickerItem
            rv.adapter?.notifyItemChanged(1)
        }
    }

    /**
     * show the selected contest start date and time
     */
    private fun refreshDateTimeUI() {
        createContestsStartDateSpinner?.apply {
            // Shows the formatted selection, or the placeholder text while no date has been
            // chosen.
            text = selectedDateTime?.let {
                it.formatDateTime()
            } ?: "Select Start Date"
        }
    }

    /**
     * Clicking the container opens the picker panel with the current selection. A choice stores
     * the item through the property reference, updates the label and hides the panel. The label is
     * also set right away from the current value; a null selection leaves it empty.
     */
    private fun <T: InfoSpinnerItem> prepareItemPicker(
        container: View?, view: TextView?, spinnerItems: List<InfoSpinnerItem>,
        selectedItem: KMutableProperty0<T?>
    ) {
        container?.onClick {
            showInfoPickerPanel(spinnerItems, selectedItem.get()) {
                selectedItem.set(it as? T)
                view?.text = it.title
                showOrHideBottomPanel(false)
            }
        }
        view?.text = selectedItem.get()?.title
    }

    /**
     * validate the form and create the contest
     */
    protected open fun onPostAction() {
        // Open so that subclasses can replace the post behaviour.
        tryToCreateContest()
    }

    /**
     * The checks run in order, and only the first failure sets an error, focuses its field and
     * stops. Errors are cleared first so that old messages vanish. For example, with a
     * non-recording join type, "abc" or "-3" gives the format error and "1" gives "Minimum 2
     * participants allowed".
     */
    private fun tryToCreateContest() {
        val name = createContestsName?.text
        val description = createContestsDescription?.text
        val minUsersCountText = createContestsMinUsers?.text
        val minUsersCount = minUsersCountText?.toString()?.toIntOrNull()

        createContestsName?.error = null
        createContestsDescription?.error = null
        createContestsMinUsers?.error = null
        if (name.isNullOrBlank()) {
            createContestsName?.error = getString(R.string.error_field_required)
            createContestsName?.requestFocus()
        } else if (description.isNullOrBlank()) {
            createContestsDescription?.error = getString(R.string.error_field_required)
            createContestsDescription?.requestFocus()
        } else if (!contestData.joinType.submitRecording && minUsersCountText.isNullOrBlank()) {
            createContestsMinUsers?.error = getString(R.string.error_field_required)
            createContestsMinUsers?.requestFocus()
        } else if (!contestData.joinType.submitRecording && (minUsersCount == null || minUsersCount < 0)) {
            createContestsMinUsers?.error = getString(R.string.error_field_format)
            createContestsMinUsers?.requestFocus()
        } else if (!contestData.joinType.submitRecording && minUsersCount!! < MIN_USERS_COUNT) {
            createContestsMinUsers?.error = "Minimum $MIN_USERS_COUNT participants allowed"
            createContestsMinUsers?.requestFocus()
        } else if (selectedDateTime == null) {
            alert(R.string.error_contest_start_date)
            showDatePicker()
        } else {
            createContest()
        }
    }

    /**
     * Create contest using backend API
     */
    private fun createContest() {
        // prepareContestInfo is open, so an override returning null ends the call here before any
        // progress is shown.
        val data = prepareContestInfo() ?: return
        showOrHideProgress(true)
        // The subscription is kept in subscriptions. On success the created-contest dialog is
        // shown, and its callback leaves the screen through forceBackPressed. A response with
        // success not equal to true shows its message; a stream error shows the exception's
        // localized message.
        subscriptions.add(BackendManager.createContest(data).subscribe({
            showOrHideProgress(false)
            if (it.success == true) {
                ContestsDialogsManager.showContestCreatedDialog(data.name, childFragmentManager) {
                    rvInfo.activity.forceBackPressed()
                }
            } else {
                alert(it.message.toString())
            }
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    protected fun initContestInfo() {
        // Covers of type OLD_PICKED_IMAGE are not added to the picker as local images; any other
        // stored cover is.
        _contestData?.apply {
            val image = cover
            if (image != null && image.type != ImageType.OLD_PICKED_IMAGE) {
                createContestsImagePickerRV?.addLocalImage(image)
            }
            createContestsName?.setText(name)
            createContestsMinUsers?.setText(minUsersCount?.toString() ?: "")
            createContestsMultipleSubmissions?.isChecked = multipleSubmissions == true
            createContestsNewRecordingOnly?.isChecked = newRecordingsOnly == true
            createContestsDescription?.setText(description?.let {
                it.prepareMentionsString(true)
            })
            createContestsJudgingCriteria?.setText(criteria)
            createContestsRulesAndGuide?.setText(rules)
            createContestsPrizes?.setText(prize)
            selectedDateTime = startAt
            // firstOrNull yields null when nothing matches. For example, a saved null roundsCount
            // matches no item, so the selection becomes null, and prepareContestInfo maps that
            // back to null through 0.
            selectedRoundsCountItem = roundsCountItems.firstOrNull { it.value == roundsCount }
            selectedRoundLengthItem = roundsLengthItems.firstOrNull { it.value == roundsLength }
        }
        // The pickers and labels are refreshed only after the restored values are assigned, so
        // they show those values.
        initJoinTypeUI()
        refreshDateTimeUI()
        refreshPickersUI()
        refreshMaxUsersCountUI()
    }

    /**
     * prepare data set for contest creation using backend API
     * @return contest data input set
     */
    protected open fun prepareContestInfo(): ContestData? {
        // A missing selection falls back to 0. The returned roundsCount keeps only values above 0,
        // so "Not Specified" or null sends null, and "3" sends 3.
        val roundsCount: Int? = selectedRoundsCountItem?.value ?: 0
        val description: Editable? = createContestsDescription?.text
        val preparedDescription: String? = description?.prepareMentionsStringForUpload()
        val submitRecording = contestData.joinType.submitRecording

        return ContestData(
                name = createContestsName?.text?.toString(),
                description = preparedDescription,
                cover = createContestsImagePickerRV?.selectedItem,
                startAt = selectedDateTime,
                newRecordingsOnly = createContestsNewRecordingOnly?.isChecked == true,
                multipleSubmissions = createContestsMultipleSubmissions?.isChecked == true,
                minUsersCount = if (submitRecording) null else createContestsMinUsers?.text?.toString()?.toIntOrNull(),
                roundsCount = if (roundsCount != null && roundsCount > 0) roundsCount else null,
                roundsLength = selectedRoundLengthItem?.value,
                joinType = contestData.joinType,
                criteria = createContestsJudgingCriteria?.text?.toString(),
                rules = createContestsRulesAndGuide?.text?.toString(),
                prize = createContestsPrizes?.text?.toString(),
                mentions = preparedDescription.getMentionedUsers()
        )
    }

    override fun openImage(data: Uri) {
        // The picked Uri is wrapped as a LOCAL_IMAGE with id 0. copy keeps all other fields, and
        // the assignment makes _contestData non-null.
        val image = ImagePickerItem(ImageResponse(0, data.toString()), ImageType.LOCAL_IMAGE)
        _contestData = contestData.copy(cover = image)
        createContestsImagePickerRV?.addLocalImage(image)
    }

    override fun showImagePickerDialog() {
        context?.let {
            // Camera calls getPhoto(true) and Storage calls getPhoto(false). Both do nothing
            // unless the hosting activity is a PhotoPickerActivity.
            AlertDialog.Builder(it)
                    .setTitle("Choose a picture")
                    .setMessage("You can choose your contest thumbnail by camera or from your storage.")
                    .setPositiveButton("Camera") { di, i ->
                        val activity = rvInfo.activity
                        if (activity is PhotoPickerActivity) {
                            activity.getPhoto(true)
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Storage") { di, i ->
                        val activity = rvInfo.activity
                        if (activity is PhotoPickerActivity) {
                            activity.getPhoto(false)
                        }
                    }.show()
        }
    }

    /**
     * show contest run start date picker
     */
    protected fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker starts at the current selection, or at the current time when nothing is
        // selected.
        calendar.time = selectedDateTime ?: Date()

        val mYear = calendar.get(Calendar.YEAR)
        val mMonth = calendar.get(Calendar.MONTH)
        val mDay = calendar.get(Calendar.DATE)

        val dialog = DatePickerDialog(requireContext(), R.style.DatePickerDialogTheme,
                DatePickerDialog.OnDateSetListener { view, year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DATE, day)
            selectedDateTime = calendar.time
            // selectedDateTime already holds the new date with the previous hour and minute before
            // the time picker opens. For example, choosing a date at 10:15 stores that date at
            // 10:15 until a time is set.
            showTimePicker()
            refreshDateTimeUI()
        }, mYear, mMonth, mDay)
        // Dates before the current moment cannot be chosen.
        dialog.datePicker.minDate = System.currentTimeMillis()
        dialog.show()
    }

    /**
     * show contest run start time picker
     */
    private fun showTimePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = selectedDateTime ?: Date()
        val mHour: Int = calendar[Calendar.HOUR_OF_DAY]
        val mMin: Int = calendar[Calendar.MINUTE]

        // The false argument shows the picker in 12-hour mode.
        val dialog = TimePickerDialog(context, R.style.DatePickerDialogTheme,
                TimePickerDialog.OnTimeSetListener { v, h, min ->
            calendar.set(Calendar.HOUR_OF_DAY, h)
            calendar.set(Calendar.MINUTE, min)
            // Only the hour and minute change. The date, and the seconds taken from the earlier
            // value, are kept.
            selectedDateTime = calendar.time
            refreshDateTimeUI()
        }, mHour, mMin, false)
        dialog.show()
    }


    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark

}
