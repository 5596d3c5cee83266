/*
 * Wraps a RecyclerView in a frame that adds a title bar, a sorter control (either a compact icon
 * or a horizontal chip list), a special-sorter checkbox, query filters, a no-items message and a
 * see-more button. Construction inflates the layout, binds the child views, then reads the XML
 * attributes, applies the title style and runs each refresh method once. Subclasses supply the
 * sections, the view model and refreshContent. A user's choice of sorter, special sorter or filter
 * is written to the view model before refreshContent reloads the list. Callers report each load
 * through itemsFetched, which decides between the no-items message and the see-more button.
 */
package com.ss.scenes.base.rv

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.recyclerview.widget.RecyclerView
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.ext.onCheckedChanged
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.common.backend.api.QueryFilterType
import com.ss.common.data.BaseViewModel
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.loadTint
import com.ss.common.extensions.loadTintAlt
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.widget.QueryFiltersRecyclerView
import com.ss.scenes.base.rv.widget.SortersRecyclerView
import com.ss.scenes.base.rv.widget.SwitchableSectionsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView.RVInfo
import com.ss.scenes.common.model.ItemsType
import rx.subscriptions.CompositeSubscription

/**
 * Subclasses must provide refreshContent and viewModel. getAvailableSections is already called
 * while the selectedSectionType property is initialized, before any subclass property exists, so
 * an override must not depend on subclass state.
 */
abstract class ItemsListWrapperView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
  : FrameLayout(context, attrs, defStyleAttr) {

  /**
   * Within this class only itemsType is read, both for the initial selectedSectionType and for the
   * items of the expanded section list.
   */
  data class SwitchableSection(val itemsType: ItemsType, val requestAction: () -> Unit,
                               val getAdapterAction: (() -> _BaseAdapter<*>)? = null, val defaultSorter: String? = null)

  /**
   * NONE and EXPANDED leave the title non-clickable. DEFAULT and DEFAULT_EXTENDED make it
   * clickable and add a down arrow. EXPANDED hides the title and shows a horizontal list of
   * sections in its place.
   */
  enum class SwitchableMode {
    NONE, DEFAULT, DEFAULT_EXTENDED, EXPANDED
  }

  // The layout has to be inflated before the child views below are looked up
  init {
    View.inflate(context, R.layout.items_list_wrapper, this)
  }

  /**
   * Each child view is bound once here, which is only possible because the inflating init block
   * above has already run.
   */
  internal val rv: RecyclerView = findViewById(R.id.itemsListRecyclerView)
  internal val itemsListFilterContainer: ViewGroup = findViewById(R.id.itemsListFilterContainer)
  internal val itemsListSorterContainer: View = findViewById(R.id.itemsListSorterContainer)
  internal val itemsListSorterExpandedContainer: ViewGroup = findViewById(R.id.itemsListSorterExpandedContainer)
  internal val itemsListTitleView: TextView = findViewById(R.id.itemsListTitleView)
  internal val itemsListTitleBackground: View = findViewById(R.id.itemsListTitleBackground)
  internal val itemsListTitleContainer: View = findViewById(R.id.itemsListTitleContainer)
  internal val itemsListSorterIcon: ImageView = findViewById(R.id.itemsListSorterIcon)
  internal val itemsListSpecialSorterView: TextView = findViewById(R.id.itemsListSpecialSorterView)
  internal val itemsListSortersSeparator: ImageView = findViewById(R.id.itemsListSortersSeparator)
  internal val itemsListSorterSpinnerIcon: ImageView = findViewById(R.id.itemsListSorterSpinnerIcon)
  internal val itemsListShowMore: View = findViewById(R.id.itemsListShowMore)
  internal val itemsListContainer: View = findViewById(R.id.itemsListContainer)
  internal val itemsListNoItemsMessage: TextView = findViewById(R.id.itemsListNoItemsMessage)
  internal val itemsListSwitchableExpandedContainer: ViewGroup = findViewById(R.id.itemsListSwitchableExpandedContainer)

  var onSeeMoreClickListener: (() -> Unit)? = null
  var onSectionSwappedkListener: (() -> Unit)? = null

  /**
   * The setter only calls refreshData, because an extended sorter alone keeps the title container
   * visible. Rebuilding the sorter views still needs an explicit call to refreshSortersUI.
   */
  var hasExtendedSorter = false
    set(value) {
      field = value
      refreshData()
    }
  protected var hasShowMode = false
  var hasPrivacyFilter = false

  /**
   * This is evaluated once during construction. It holds the first available section's type, or
   * null when there are no sections.
   */
  var selectedSectionType: ItemsType? = getAvailableSections().firstOrNull()?.itemsType

  fun onSeeMoreClick(f: () -> Unit) {
    onSeeMoreClickListener = f
  }

  fun onSectionSwapped(f: () -> Unit) {
    onSectionSwappedkListener = f
  }

  /**
   * The setter pushes the text to the no-items view immediately. A null or empty value suppresses
   * that message in itemsFetched.
   */
  var noItemsText: String? = null
    set(value) {
      field = value
      refreshData()
    }
  var itemsListTitle: String? = null
    set(value) {
      field = value
      refreshData()
    }

  /**
   * These paddings only reach the inner list through refreshPadding, so changing them requires
   * calling it again.
   */
  protected var itemsListTopPadding = 0

  protected var itemsListBottomPadding = 0

  protected var itemsListLeftPadding = 0

  protected var itemsListRightPadding = 0

  @TitleStyle
  protected var itemsListTitleStyle = 0
  /**
   * These are the filter options shown in the filter chip list. selectedQueryFilters holds the
   * chosen subset, which is what getSelectedQuery serializes.
   */
  var queryFilters: List<QueryFilterType>? = null
  var selectedQueryFilters: List<QueryFilterType>? = null

  @Retention(AnnotationRetention.RUNTIME)
  @IntDef(TITLE_DARK, TITLE_LIGHT, TITLE_LIGHT_LARGE)
  annotation class TitleStyle

  open fun getAvailableSections(): List<SwitchableSection> = listOf()

  abstract fun refreshContent(keepOldItems: Boolean = false)

  /**
   * If the filters are [a, b], with a.filterQuery = 1 and b.filterQuery = 2, the result is
   * "{1,2}". With no filters selected it returns null, unless the privacy filter is on, in which
   * case it returns "{}".
   */
  fun getSelectedQuery(): String? {
    val filters = selectedQueryFilters.orEmpty()
    if (hasPrivacyFilter.not() && filters.isEmpty())
      return null

    val items = filters.joinToString(",", "{", "}") { it.filterQuery.toString() }
    return items
  }

  /**
   * The setter mirrors the sorter's type into the view model, and assigning null clears it there
   * too. A later configureSorters call without isRefresh then restores the sorter from that type.
   */
  var selectedSorter: ItemsSorter? = null
    set(value) {
      field = value
      viewModel?.sorterType = value?.type
    }
  /**
   * Like selectedSorter, the value is mirrored into the view model, which configureSorters prefers
   * over a freshly passed special sorter.
   */
  var specialSorter: ItemsSpecialSorter? = null
    set(value) {
      field = value
      viewModel?.specialSorter = value
    }
  var sortersList: List<ItemsSorter>? = null

  var orientation: Int = Constants.VERT
  /**
   * Every assignment restyles the title and, in EXPANDED, rebuilds the section list.
   */
  var switchableMode = SwitchableMode.NONE
    set(value) {
      field = value
      refreshSwitchableUI()
    }
  var isWidthMathParent = true
  /**
   * White doubles as the "not set" value. An explicit white attribute therefore leaves the
   * layout's own container background in place.
   */
  private var itemsBackgroundColor: Int = Color.WHITE

  /**
   * The setters of noItemsText, itemsListTitle and hasExtendedSorter each run refreshData here,
   * which works because the views are already bound. The TypedArray is recycled only after init()
   * has finished with the fields read from it.
   */
  private fun setupAttributes(attrs: AttributeSet?) {
    val castedContext = context
    val theme: Resources.Theme = castedContext.theme
    val a = theme.obtainStyledAttributes(attrs, R.styleable.ItemsListWrapperView, 0, 0)
    orientation = a.getInt(R.styleable.ItemsListWrapperView_orientation, Constants.VERT)
    noItemsText = a.getString(R.styleable.ItemsListWrapperView_noItemsText)
        ?: context.getString(R.string.items_list_none_yet)
    hasShowMode = a.getBoolean(R.styleable.ItemsListWrapperView_buttonsShowMode, false)
    itemsListTopPadding = a.getDimensionPixelSize(R.styleable.ItemsListWrapperView_itemsListTopPadding, 0)
    itemsListBottomPadding = a.getDimensionPixelSize(R.styleable.ItemsListWrapperView_itemsListBottomPadding, 0)
    itemsListLeftPadding = a.getDimensionPixelSize(R.styleable.ItemsListWrapperView_itemsListLeftPadding, 0)
    itemsListRightPadding = a.getDimensionPixelSize(R.styleable.ItemsListWrapperView_itemsListRightPadding, 0)
    itemsListTitle = a.getString(R.styleable.ItemsListWrapperView_itemsListTitle)
    itemsListTitleStyle = a.getInt(R.styleable.ItemsListWrapperView_itemsListTitleStyle, TITLE_DARK)
    hasExtendedSorter = a.getBoolean(R.styleable.ItemsListWrapperView_hasExtendedSorter, false)
    isWidthMathParent = a.getBoolean(R.styleable.ItemsListWrapperView_isWidthMathParent, true)
    itemsBackgroundColor = a.getColor(R.styleable.ItemsListWrapperView_itemsBackgroundColor, Color.WHITE)
    init()
    a.recycle()
  }

  private fun init() {
    refreshPadding()
    // The click handlers are attached once. They read listeners and state at click time, so later
    // assignments still take effect.
    itemsListShowMore.onClick {
      onSeeMoreClickListener?.invoke()
    }
    itemsListSorterContainer.onClick {
      showSortersPanel()
    }
    itemsListTitleView.onClick {
      showSectionSwitchPanel()
    }

    itemsListShowMore.visibility = View.GONE

    // Any value other than the three constants matches no branch and keeps the layout's default
    // colors.
    when (itemsListTitleStyle) {
      TITLE_DARK -> {
        itemsListTitleContainer.setBackgroundColor(getColorAltFromApp(R.attr.darkBackgroundColor, context))
        itemsListTitleView.setTextColor(getColorFromApp(R.color.ss_white, context))
        itemsListSorterIcon.loadTint(R.color.ss_white)
        itemsListSpecialSorterView.setTextColor(getColorFromApp(R.color.ss_white))
        itemsListSortersSeparator.loadTint(R.color.ss_white)
        itemsListSorterSpinnerIcon.loadTint(R.color.ss_gray_space)
      }
      TITLE_LIGHT -> {
        itemsListTitleContainer.setBackgroundColor(getColorAltFromApp(R.attr.lightBackgroundColor, context))
        itemsListTitleView.setTextColor(getColorAltFromApp(R.attr.mainTextColor, context))
        itemsListSorterIcon.loadTintAlt(R.attr.mainTextColor)
        itemsListSpecialSorterView.setTextColor(getColorAltFromApp(R.attr.mainTextColor, context))
        itemsListSortersSeparator.loadTintAlt(R.attr.mainTextColor)
        itemsListSorterSpinnerIcon.loadTint(R.color.ss_cyan)
      }
      TITLE_LIGHT_LARGE -> {
        val view = itemsListTitleContainer
        view.setBackgroundColor(getColorFromApp(R.color.ss_transparent, context))
        itemsListTitleView.compoundDrawablePadding = dpToPx(10)
        itemsListTitleView.textSize = 20f
        itemsListTitleView.setTextColor(getColorAltFromApp(R.attr.mainTextColor, context))
        itemsListSorterIcon.loadTintAlt(R.attr.mainTextColor)
        itemsListSpecialSorterView.setTextColor(getColorAltFromApp(R.attr.mainTextColor, context))
        itemsListSortersSeparator.loadTintAlt(R.attr.mainTextColor)
        itemsListSorterSpinnerIcon.loadTint(R.color.ss_cyan)
      }
    }

    // Only the layout preview shows the see-more button based on hasShowMode. At runtime it stays
    // hidden until itemsFetched decides.
    if (isInEditMode) {
      itemsListShowMore.showOrHide(hasShowMode)
    }

    // isWidthMathParent chooses between full width and content width for the list container,
    // keeping its other layout params.
    val newContainerParams = if (isWidthMathParent) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
    itemsListContainer.layoutParams = itemsListContainer.layoutParams.apply {
      width = newContainerParams
    }
    if (itemsBackgroundColor != Color.WHITE) {
      itemsListContainer.setBackgroundColor(itemsBackgroundColor)
    }

    refreshData()
    refreshSwitchableUI()
    refreshSortersUI()
    refreshFilterUI()
  }

  /**
   * Callers that ask this wrapper whether it can scroll get the inner list's answer rather than
   * the frame's.
   */
  override fun canScrollVertically(direction: Int) = rv.canScrollVertically(direction)

  protected fun refreshPadding() {
    rv.setPadding(itemsListLeftPadding, itemsListTopPadding, itemsListRightPadding, itemsListBottomPadding)
  }

  /**
   * This is the item count at or above which a load counts as having more to show. With the
   * default 0, any load that is not an empty, fully loaded result reaches that threshold.
   */
  var countLimit = 0

  /**
   * If the activity returns no panel layout, nothing is prepared.
   */
  private fun showSortersPanel() {
    val panelLayout = App.activity.showOrHideBottomPanel(true, true, panelType = BottomPanelType.Sorters)
    panelLayout?.run {
      prepareSortersPanel(this)
    }
  }

  /**
   * rvInfo must be set before the panel opens, because it is force-unwrapped here. The
   * special-sorter checkbox is hidden when there is no special sorter.
   */
  private fun prepareSortersPanel(panelContainer: View): CheckBox {
    val rv = panelContainer.findViewById<SortersRecyclerView>(R.id.sorters_bottom_options_rv)
    val specialCheckBox = panelContainer.findViewById<CheckBox>(R.id.sorters_bottom_special_check_box)
    rv.localItems = sortersList
    rv.selectedItem = selectedSorter
    rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ItemsSorter> {
      // The panel is closed before the new sorter is stored, which also writes it to the view
      // model. The compact icon is then refreshed and the list reloaded.
      override fun onItemSelected(item: ItemsSorter) {
        App.activity.showOrHideBottomPanel(false, true)
        selectedSorter = item
        refreshSortersUI()
        refreshContent()
      }
    }
    rv.initRecyclerView(Constants.VERT, heightLimit = false)
    rv.start(rvInfo!!)
    val specialSorter = this.specialSorter
    specialCheckBox.showOrHide(specialSorter != null)
    specialCheckBox.text = specialSorter?.title
    specialCheckBox.isChecked = specialSorter?.isActive == true
    specialCheckBox.onCheckedChanged { _, isChecked ->
      if (this.specialSorter?.isActive == isChecked) {
        return@onCheckedChanged
      }

      // The special sorter is replaced by a copy rather than changed in place, so the setter runs
      // and the view model receives the new value.
      this.specialSorter = this.specialSorter?.copy(isActive = isChecked)
      refreshContent()
      refreshSpecialSorterLayout()
    }

    return specialCheckBox
  }

  /**
   * Both views are hidden until the next itemsFetched call decides which of them to show.
   */
  protected fun prepareUiForRefresh() {
    itemsListShowMore.visibility = View.GONE
    itemsListNoItemsMessage.visibility = View.GONE
  }

  /**
   * With countLimit = 10: a count of 0 when fully loaded shows the no-items message; a count of 12
   * shows see-more only if hasShowMode is set; a count of 5 shows neither. A count of 0 that is
   * not fully loaded shows neither message.
   */
  fun itemsFetched(itemsCount: Int, fullyLoaded: Boolean) {
    var showSeeMore = false
    val showNoItemsMessage = if (itemsCount == 0 && fullyLoaded) {
      true
    } else if (itemsCount >= countLimit) {
      showSeeMore = hasShowMode
      false
    } else false

    itemsListShowMore.showOrHide(showSeeMore)
    itemsListNoItemsMessage.showOrHide(showNoItemsMessage && !noItemsText.isNullOrEmpty())
  }

  /**
   * The title background needs a title, while the title container also stays visible for an
   * extended sorter with no title.
   */
  private fun refreshData() {
    itemsListNoItemsMessage.text = noItemsText
    itemsListTitleView.text = itemsListTitle
    itemsListTitleBackground.showOrHide(itemsListTitle != null)
    itemsListTitleContainer.showOrHide(itemsListTitle != null || hasExtendedSorter)
  }

  /**
   * A drawable id of 0 puts no drawable on the right side of the title.
   */
  protected fun refreshSwitchableUI() {
    val rightDrawableId: Int
    when (switchableMode) {
      SwitchableMode.NONE, SwitchableMode.EXPANDED -> {
        itemsListTitleView.isAllCaps = false
        itemsListTitleView.isClickable = false
        rightDrawableId = 0
      }
      SwitchableMode.DEFAULT -> {
        itemsListTitleView.isAllCaps = false
        itemsListTitleView.isClickable = true
        rightDrawableId = R.drawable.ic_triangle_down
      }
      SwitchableMode.DEFAULT_EXTENDED -> {
        itemsListTitleView.isAllCaps = true
        itemsListTitleView.isClickable = true
        // Only this mode changes the text size and padding, and switching to another mode later
        // does not reset them.
        itemsListTitleView.textSize = 14f
        itemsListTitleView.setPadding(dpToPx(10), 0, dpToPx(10), 0)
        rightDrawableId = R.drawable.ic_chevron_down_cyan
      }
    }
    itemsListTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightDrawableId, 0)

    if (switchableMode == SwitchableMode.EXPANDED) {
      itemsListTitleView.visibility = View.GONE
      itemsListSwitchableExpandedContainer.visibility = View.VISIBLE
      // The list is rebuilt from scratch on each call, and clearing the container first prevents
      // duplicate lists.
      itemsListSwitchableExpandedContainer.removeAllViews()

      val rv = SwitchableSectionsRecyclerView(context)
      rv.layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      rv.orientation = Constants.HORZ
      rv.refreshPadding()
      rv.localItems = getAvailableSections().map { it.itemsType }
      rv.selectedItem = selectedSectionType
      rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ItemsType> {
        override fun onItemSelected(item: ItemsType) {
          // switchSection runs first, then refreshContent reloads the list for the chosen section.
          switchSection(item)
          refreshContent()
        }
      }
      rv.initRecyclerView(Constants.HORZ)
      // The fallback RVInfo is not stored, so each rebuild made without rvInfo creates a new
      // CompositeSubscription.
      rv.start(rvInfo ?: generateRvInfo())
      itemsListSwitchableExpandedContainer.addView(rv)
    } else {
      itemsListTitleView.visibility = View.VISIBLE
      itemsListSwitchableExpandedContainer.visibility = View.GONE
    }
  }

  /**
   * Extended mode replaces the compact sorter button with a freshly built horizontal chip list.
   * Compact mode shows the button only when a sorter is selected.
   */
  fun refreshSortersUI() {
    val hasSorters = sortersList != null
    if (hasExtendedSorter) {
      itemsListSorterContainer.visibility = View.GONE
      // The expanded container is visible only when a sorters list exists, even though the chip
      // list is built regardless.
      itemsListSorterExpandedContainer.showOrHide(hasSorters)

      itemsListSorterExpandedContainer.removeAllViews()
      refreshSpecialSorterLayout()

      val rv = SortersRecyclerView(context)
      rv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      rv.orientation = Constants.HORZ
      rv.itemsListLeftPadding = dpToPx(8)
      rv.itemsListRightPadding = dpToPx(8)
      rv.itemsListTopPadding = dpToPx(8)
      rv.refreshPadding()
      rv.localItems = sortersList
      rv.selectedItem = selectedSorter
      rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ItemsSorter> {
        // Unlike the bottom panel, this path keeps the chip list in place and does not call
        // refreshSortersUI.
        override fun onItemSelected(item: ItemsSorter) {
          selectedSorter = item
          refreshContent()
        }
      }
      rv.initRecyclerView(Constants.HORZ)
      rv.start(rvInfo ?: generateRvInfo())
      itemsListSorterExpandedContainer.addView(rv)
    } else {
      itemsListSorterContainer.showOrHide(selectedSorter != null)
      itemsListSorterExpandedContainer.visibility = View.GONE
      // When no sorter is selected, the icon is left as it was. A sorter type without an icon
      // clears it.
      selectedSorter?.run {
        if (this.type.iconRes != null) {
          itemsListSorterIcon.setImageResource(this.type.iconRes)
        } else {
          itemsListSorterIcon.setImageDrawable(null)
        }
      }
      refreshSpecialSorterLayout()
    }
  }

  /**
   * These views are looked up by id on every call, separately from the properties bound at
   * construction.
   */
  private fun refreshSpecialSorterLayout() {
    val specialCheckbox = findViewById<CheckBox>(R.id.itemsListSorterCheckBox)
    val specialCheckboxContainer = findViewById<ViewGroup>(R.id.itemsListSorterCheckBoxContainer)
    val specialTextView = findViewById<TextView>(R.id.itemsListSpecialSorterView)
    val separator = findViewById<ImageView>(R.id.itemsListSortersSeparator)

    val currentSorter = specialSorter
    val currentSorters = sortersList
    // A null special sorter counts as not active and not present.
    val isSorterChecked = currentSorter?.isActive == true
    val hasSorters = currentSorters != null
    val hasSpecial = currentSorter != null

    // This rebinds the checkbox to the current special sorter. Its listener copies the new state
    // into specialSorter and reloads the list, skipping states that are already stored.
    val updateSpecialSorter = {
      currentSorter?.run {
        specialCheckbox.text = this.title
        specialCheckbox.isChecked = this.isActive
        specialCheckbox.onCheckedChanged { _, isChecked ->
          if (specialSorter?.isActive == isChecked) {
            return@onCheckedChanged
          }

          specialSorter = specialSorter?.copy(isActive = isChecked)
          refreshContent()
        }
      }
    }

    // In extended mode the special sorter appears only as the checkbox, and the text label and
    // separator stay hidden.
    if (hasExtendedSorter) {
      specialCheckboxContainer.showOrHide(hasSpecial)
      specialTextView.visibility = View.GONE
      separator.visibility = View.GONE

      updateSpecialSorter()
    } else {
      specialCheckboxContainer.visibility = View.GONE
      // In compact mode the label and separator appear only while the special sorter is active.
      specialTextView.showOrHide(isSorterChecked)
      separator.showOrHide(isSorterChecked)

      // With a special sorter but no sorters list, the checkbox is moved up beside the title. The
      // rule change stays on the shared layout params for every later call.
      if (!hasSorters && hasSpecial) {
        // Update views layout params
        specialCheckboxContainer.visibility = View.VISIBLE
        val layoutParams = specialCheckboxContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.removeRule(RelativeLayout.BELOW)
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.itemsListTitleContainer)

        updateSpecialSorter()
      }

      currentSorter?.run {
        specialTextView.text = this.slug
      }
    }
  }

  /**
   * Without the privacy filter the container is just hidden. With it, the chip list is rebuilt on
   * each call.
   */
  private fun refreshFilterUI() {
    if (hasPrivacyFilter) {
      itemsListFilterContainer.visibility = View.VISIBLE
      itemsListFilterContainer.removeAllViews()

      val rv = QueryFiltersRecyclerView(context)
      rv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      rv.orientation = Constants.HORZ
      rv.itemsListLeftPadding = dpToPx(8)
      rv.itemsListRightPadding = dpToPx(8)
      rv.refreshPadding()
      rv.localItems = queryFilters
      // A non-empty filter selection held in the view model replaces the local one. This includes
      // the empty list set by configureFilters.
      if (viewModel?.queryFilters.orEmpty().isNotEmpty()) {
        selectedQueryFilters = viewModel?.queryFilters
      }
      rv.selectedItems.clear()
      rv.selectedItems.addAll(selectedQueryFilters.orEmpty())
      rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<QueryFilterType> {
        override fun onItemSelected(item: QueryFilterType) {
          // The list's own selection set is copied, so later changes to the set do not alter the
          // stored list. It then goes to the view model, the subclass hook and a reload, in that
          // order.
          selectedQueryFilters = rv.selectedItems.toList()
          viewModel?.queryFilters = selectedQueryFilters
          onQueryFilterChanged()
          refreshContent()
        }
      }
      rv.initRecyclerView(Constants.HORZ)
      rv.start(rvInfo ?: generateRvInfo())
      itemsListFilterContainer.addView(rv)
    } else {
      itemsListFilterContainer.visibility = View.GONE
    }
  }

  var rvInfo: RVInfo? = null

  /**
   * Each call builds a new RVInfo with a fresh CompositeSubscription.
   */
  protected fun generateRvInfo(): RVInfo {
    return RVInfo(App.activity, CompositeSubscription())
  }

  abstract val viewModel: BaseViewModel<*>?

  protected open fun onQueryFilterChanged() {

  }

  fun configureSorters(sorters: List<ItemsSorter>? = null, selectedSorterType: ItemsSorterType? = null,
                       specialSorter: ItemsSpecialSorter? = null, isRefresh: Boolean = false) {
    this.sortersList = sorters

    // Unless refreshing, the sorter type kept in the view model wins over the given one
    val sorterType = if (isRefresh) selectedSorterType else viewModel?.sorterType ?: selectedSorterType
    // For example, with isRefresh false, a view model type of RATING and a given type of DATE,
    // RATING is looked up. With no sorters, selectedSorter becomes null, and that null is also
    // written back to the view model.
    this.selectedSorter = sorters?.getBySorterType(sorterType)
    // The view model's special sorter wins whether or not isRefresh is set.
    this.specialSorter = viewModel?.specialSorter ?: specialSorter
    refreshSortersUI()
  }

  /**
   * Once called, the privacy filter stays on, so getSelectedQuery returns at least "{}" from then
   * on.
   */
  fun configureFilters(queryFilters: List<QueryFilterType>?) {
    this.hasPrivacyFilter = true
    this.queryFilters = queryFilters
    this.selectedQueryFilters = listOf()
    refreshFilterUI()
  }

  fun isHorz() = orientation == Constants.HORZ

  fun isVert() = orientation == Constants.VERT

  // Runs last, once every property above has its initial value
  init {
    setupAttributes(attrs)
  }

  companion object {
    const val TITLE_DARK = 0
    const val TITLE_LIGHT = 1
    const val TITLE_LIGHT_LARGE = 2

    /**
     * The saved state carries a scroll position on top of the base view state.
     */
    class StateContainer : View.BaseSavedState {
      var scrollPosition: Int? = null

      constructor(parcel: Parcel?) : super(parcel) {
        // The super constructor reads the base state first, so this int must come after it,
        // matching the write order below. A null parcel leaves the position null.
        scrollPosition = parcel?.readInt()
      }

      constructor(parcel: Parcelable) : super(parcel)

      override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // A null position is written as 0, so a restored state never has a null position.
        parcel.writeInt(this.scrollPosition ?: 0)
      }

      override fun describeContents() = 0

      /**
       * The creator rebuilds instances through the Parcel constructor and makes arrays for
       * Parcelable unmarshalling.
       */
      companion object CREATOR : Parcelable.Creator<StateContainer> {
        override fun createFromParcel(parcel: Parcel) = StateContainer(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StateContainer>(size)
      }
    }
  }
}
