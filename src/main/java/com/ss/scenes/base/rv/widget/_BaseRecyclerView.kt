/*
 * Shows a paged list of items in a RecyclerView and keeps its paging state in step with an
 * optional view model. Callers configure the view with initRecyclerView and then call start. start
 * calls refreshContent, which creates the adapter, layout manager and infinite-scroll listener
 * once, cancels any in-flight request and calls the subclass's reqFunc. Subclasses implement
 * reqFunc with defaultReqFunc, listReqFunc or singleItemReqFunc. Each of these either restores the
 * view model's cached list or subscribes to a request and appends the results. The shared state is
 * page, total, fullyLoaded, isRefreshing and pendingSubscription, and the selection, update and
 * removal helpers keep items, the view model and the listeners consistent.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.data.BaseViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.switchSection
import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * T is bound to ViewType so rows can be told apart by getViewType(), for example to drop LOADING
 * placeholders before caching.
 */
abstract class _BaseRecyclerView<T : ViewType> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ItemsListWrapperView(context, attrs, defStyleAttr) {

	/** Items listeners */
	var onItemsInteractionListener: ItemsInteractionListener<T>? = null
	var onItemsFetchListener: ItemsFetchListener? = null

	var customSorter: String? = null
	open val defSorter: String? = null

	/**
	 * The first non-null value wins: customSorter, then the selected sorter's query, then
	 * defSorter.
	 */
	val sorters: String?
		get() = customSorter ?: selectedSorter?.sorterQuery ?: defSorter

	/**
	 * Merges two brace-wrapped queries when the special sorter is active. For example, "{a:1}" and
	 * "{b:2}" become "{a:1" plus ", " plus "b:2}", giving "{a:1, b:2}". If the special sorter is
	 * null or inactive, sorters is returned unchanged.
	 */
	val fullSorters: String?
		get() {
			val specialSorter = specialSorter
			var res = sorters
			if (specialSorter != null && specialSorter.isActive) {
				res = if (sorters != null) {
					"${specialSorter.sorter.sorterQuery.removeSuffix("}")}, ${sorters?.removePrefix("{")}"
				} else {
					specialSorter.sorter.sorterQuery
				}
			}
			return res
		}

	// Post processing
	var hasExtendedUI = false
	var hasItemsSeparator = false
	var isPickerMode = false
	var isDragAndDropEnabled = false

	/**
	 * Obtained lazily from the foreground fragment, and only while haveViewModel is true. Each
	 * null field of a new view model is seeded from this view's current state. If there is no
	 * fragment or provideViewModel returns null, the field stays null and is retried on the next
	 * access.
	 */
	override var viewModel: BaseViewModel<T>? = null
		get() {
			if (field == null) {
				App.activity.foregroundFragment()?.let {
					if (haveViewModel) {
						field = provideViewModel(it)
						field?.let {
							if (it.sorterType == null) {
								it.sorterType = selectedSorter?.type
							}
							if (it.sectionType == null) {
								it.sectionType = selectedSectionType
							}
							if (it.page == null) {
								it.page = page
							}
							if (it.total == null) {
								it.total = total
							}
							if (it.fullyLoaded == null) {
								it.fullyLoaded = fullyLoaded
							}
						}
					}
				}
			}
			return field
		}

	val adapter: _BaseAdapter<T>?
		get() {
			return rv.adapter as _BaseAdapter<T>?
		}

	val scrollPosition: Int
		get() {
			// Uses the first span's first visible position, and -2 when the layout manager is not
			// a StaggeredGridLayoutManager or is unset.
			return (rv.layoutManager as? StaggeredGridLayoutManager)?.findFirstVisibleItemPositions(null)?.get(0)
					?: -2
		}
	var heightLimit = true

	var query: String? = null
		get() = getSelectedQuery() ?: field
	var tagsSearchText: String? = null
	var extra: List<Any?>? = null
	var fixedHeight = false
	var page = 1
	/**
	 * -1 means nothing has been loaded into this view yet. The request helpers use total < 0 to
	 * decide whether to restore the view model's cached list instead of making a request.
	 */
	var total = -1
	var fullyLoaded = false
	var isRefreshing = false
	val items = ArrayList<ViewType>()

	var itemId: Int? = null
	var itemUUId: String? = null

	// for data from local disk
	var localItems: List<T>? = null
	var isLocalItemsMode = false

	var userId: Int = 0
	var lineCount: Int = 1
	var isItemsListContainer = false
	var isSearchResultContainer = false

	var isCurrentUser = true
	var hasThreeDotsButton = true
	var started = false

	/**
	 * flag is a bit mask, and each isFrom property tests one Constants bit. mainActivity is a
	 * plain cast, so it throws when baseActivity is not a MainActivity.
	 */
	data class RVInfo(
			val baseActivity: BaseActivity,
			val subscriptions: CompositeSubscription,
			var flag: Int = 0
	) {
		val activity: BaseActivity
			get() = baseActivity
		val mainActivity: MainActivity
			get() = baseActivity as MainActivity
		val isFromSingTab: Boolean
			get() = (flag and Constants.FROM_SING_TAB) != 0
		val isFromOpenDuetsTab: Boolean
			get() = (flag and Constants.FROM_OPENDUETS_TAB) != 0
		val isFromListenTab: Boolean
			get() = (flag and Constants.FROM_LISTEN_TAB) != 0
	}

	/**
	 * Every parameter defaults to the current value, so callers override only what they pass. Call
	 * this before start, because the layout manager is built only once, from orientation and
	 * lineCount, the first time refreshContent runs.
	 */
	fun initRecyclerView(
			orientation: Int = this.orientation,
			lineCount: Int = this.lineCount,
			countLimit: Int = this.countLimit,
			heightLimit: Boolean = this.heightLimit,
			userId: Int = this.userId,
			onItemsFetchListener: ItemsFetchListener? = this.onItemsFetchListener,
			onItemsInteractionListener: ItemsInteractionListener<T>? = this.onItemsInteractionListener,
			isSearchResultContainer: Boolean = this.isSearchResultContainer) {

		this.orientation = orientation
		// Callers pass 0 for the default single line; a grid needs at least one span.
		this.lineCount = maxOf(lineCount, 1)
		this.countLimit = countLimit
		this.heightLimit = heightLimit
		this.userId = userId
		this.onItemsFetchListener = onItemsFetchListener
		this.onItemsInteractionListener = onItemsInteractionListener
		this@_BaseRecyclerView.isSearchResultContainer = isSearchResultContainer
	}

	fun start(
			rvInfo: RVInfo,
			query: String? = null,
			tagsSearchText: String? = null,
			extra: List<Any?>? = null,
			hasFixedSize: Boolean = false,
			withSilentRefresh: Boolean = false
	): RecyclerView {
		val rv = rv
		this.rvInfo = rvInfo
		this.query = query
		this.tagsSearchText = tagsSearchText
		this.extra = extra

		rv.setHasFixedSize(hasFixedSize)

		// The divider is added only to single-column vertical lists. The started flag keeps
		// repeated start calls from stacking decorations.
		if (orientation == Constants.VERT && hasItemsSeparator && lineCount == 1 && !started) {
			rv.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
			started = true
		}

		// A vertical list scrolls by itself only when heightLimit is true; otherwise a parent
		// scroll view moves it and forwards deltas through onContainerScroll.
		if (isVert()) {
			rv.isNestedScrollingEnabled = heightLimit
			rv.isScrollContainer = heightLimit
		} else if (isHorz()) {
			rv.isNestedScrollingEnabled = true
			rv.isScrollContainer = true
		}
		viewModel?.sectionType?.let { switchSection(it) }

		refreshSwitchableUI()
		refreshContent()

		// if silentRefresh : refresh but keep old items until a new page is loaded
		if (withSilentRefresh && viewModel?.itemsList != null) {
			refreshContent(true)
		}

		return rv
	}

	/**
	 * [keepOldItems] true - means that if items is not empty, we won't clear and load a new page data.
	 * When page1 is loaded, then old items will be cleared and displayed data
	 */
	override fun refreshContent(keepOldItems: Boolean) {
		val rv = rv
		isRefreshing = false
		fullyLoaded = false
		page = 1
		if (rv.adapter == null) {
			val adapter = createAdapter()
			rv.adapter = adapter
			if (isDragAndDropEnabled) {
				(adapter as _BaseAdapter<T>).contentDelegateAdapter!!.let {
					ItemTouchHelper(_ItemMoveListener(it)).attachToRecyclerView(rv)
				}
			}
			prepareRvItemsForLoad()
		} else if (keepOldItems && items.size != 0) {
			isRefreshing = true
		} else {
			prepareRvItemsForLoad()
		}

		if (rv.layoutManager == null) {
			if (lineCount == 1) {
				rv.layoutManager = LinearLayoutManager(context, orientation, false)
			}
			rv.layoutManager = customLayoutManager
			rv.clearOnScrollListeners()

			// Before asking for the next page, the listener cancels any in-flight request and
			// removes it from the shared CompositeSubscription, so only one page request is
			// pending at a time.
			infinitScrollListener = _InfiniteScrollListener({
				pendingSubscription?.run {
					unsubscribe()
					rvInfo?.subscriptions?.remove(this)
				}
				reqFunc()
			}, rv.layoutManager!!)

			infinitScrollListener?.let { rv.addOnScrollListener(it) }
			// Stores the scroll position in the view model, so a later restore can scroll back to
			// where the user was.
			rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
				override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
					viewModel?.scrollPosition = (rv.layoutManager as? StaggeredGridLayoutManager)?.findFirstVisibleItemPositions(null)?.get(0)
							?: -2
				}
			})
		} else {
			// The layout manager already exists, so only the existing listener's paging state is
			// reset.
			infinitScrollListener?.reset()
		}

		pendingSubscription?.run {
			unsubscribe()
			rvInfo?.subscriptions?.remove(this)
		}
		reqFunc()
	}

	/**
	 * The removal of the old range is announced before the loading placeholder is added. This
	 * needs rv.adapter to be set, because the cast fails on null.
	 */
	private fun prepareRvItemsForLoad() {
		val oldSize = items.size
		items.clear()
		rv.adapter?.notifyItemRangeRemoved(0, oldSize)
		(rv.adapter as _BaseAdapter<*>).addLoadingItem()
		prepareUiForRefresh()
	}

	abstract fun reqFunc()
	abstract fun createAdapter(): _BaseAdapter<*>
	/**
	 * Defaults to a staggered grid with one span per line, in the configured orientation.
	 */
	open val customLayoutManager: RecyclerView.LayoutManager?
		get() {
			return StaggeredGridLayoutManager(lineCount, orientation)
		}

	override fun onMeasure(widthSpec: Int, heightSpec: Int) {
		// A vertical list with fixedHeight is capped at R.dimen.height_listview (AT_MOST); all
		// other cases use the parent's height spec.
		super.onMeasure(widthSpec, when {
			isVert() && fixedHeight
			-> View.MeasureSpec.makeMeasureSpec(resources.getDimensionPixelSize(R.dimen.height_listview), View.MeasureSpec.AT_MOST)
			else -> heightSpec
		})
	}

	var infinitScrollListener: _InfiniteScrollListener? = null
	/**
	 * Holds the request currently in flight; success callbacks set it to null.
	 */
	var pendingSubscription: Subscription? = null
	var selectedItem: T? = null

	fun release() {
		onItemsFetchListener = null
		onItemsInteractionListener = null
	}

	/**
	 * Redraws both the previously selected row and the new one. Rows are located with equals
	 * through indexOf, not with compareItems.
	 */
	fun changeSelectedItem(newItem: T) {
		val oldIndex = selectedItem?.run { items.indexOf(this) } ?: -1
		selectedItem = newItem
		if (oldIndex >= 0) {
			rv.adapter?.notifyItemChanged(oldIndex)
		}
		rv.adapter?.notifyItemChanged(items.indexOf(newItem))
	}

	fun clearItemSelection() {
		val oldItem = selectedItem
		selectedItem = null
		oldItem?.let {
			val oldIndex = items.indexOf(it)
			if (oldIndex >= 0) {
				rv.adapter?.notifyItemChanged(oldIndex)
			}
		}
	}

	/**
	 * Replaces the item in place, both in items and in a copy of the view model's list, so the
	 * cached list matches the screen. The listener receives the old item.
	 */
	fun updateItem(oldItem: T, newItem: T) {
		val index = items.indexOf(oldItem)
		items.removeAt(index)
		items.add(index, newItem)
		rv.adapter?.notifyItemChanged(index)
		invalidate()

		viewModel?.apply {
			val list = itemsList?.toMutableList()
			val vmIndex = list?.indexOf(oldItem) ?: -1
			if (vmIndex >= 0) {
				list?.removeAt(vmIndex)
				list?.add(vmIndex, newItem)
				itemsList = list
			}
		}

		onItemsInteractionListener?.onItemChanged(oldItem)
	}

	fun removeItem(item: T) {
		val index = items.indexOf(item)
		items.removeAt(index)
		localItems = localItems?.toMutableList()?.also { it.remove(item) }
		rv.adapter?.notifyItemRemoved(index)
		// Clamped so it never goes below zero: a total of 1 becomes 0, and a total of -1 also
		// becomes 0.
		total = Math.max(total - 1, 0)

		viewModel?.apply {
			this@_BaseRecyclerView.total?.let { total = it }
			itemsList = itemsList?.toMutableList()?.also { it.remove(item) }
		}
		onItemsFetchListener?.onFetch(items.size, fullyLoaded)
		itemsFetched(items.size, fullyLoaded)
		// Runs the infinite-scroll check once, as if the user had scrolled by (1, 1).
		infinitScrollListener?.onScrolled(rv, 1, 1)
		invalidate()
	}

	/**
	 * ListType - API response
	 * ResponseItemType - Response item type
	 * T - type of list item
	 */
	protected fun <ListType : ItemsListResponse<ResponseItemType>, ResponseItemType : ViewType>
			/**
			 * Does nothing once fullyLoaded is set. If total is still negative and the view model
			 * holds a list, it copies the cached counters and items and returns without a request.
			 */
			defaultReqFunc(requestAction: () -> Observable<ListType>,
										 processAction: (List<ResponseItemType>) -> List<T?>,
										 postProcessAction: ((List<ResponseItemType>) -> Unit?)? = null) {
		if (fullyLoaded) return

		val oldItems = viewModel?.itemsList
		if (total < 0 && oldItems != null) {
			viewModel?.apply {
				this@_BaseRecyclerView.total = total!!
				this@_BaseRecyclerView.page = page!!
				this@_BaseRecyclerView.fullyLoaded = fullyLoaded!!
				adapter?.addItems(oldItems)
				rv.scrollToPosition(scrollPosition ?: 0)
				logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc restore old items ${oldItems.size} page $page fullyLoaded $fullyLoaded")
			}
			return
		}

		logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc new request total $total oldItems $page")
		pendingSubscription = requestAction.invoke()
				.subscribe({
					val to = it.to ?: 0
					// When the response has no total, one extra item is assumed while a next page
					// exists. For example, to=20 with a next_page_url gives 21, so the list is not
					// fully loaded; without one it gives 20, so it is fully loaded.
					val newTotal = it.total ?: if (it.next_page_url != null) to + 1 else to
					fullyLoaded = to == newTotal
					viewModel?.fullyLoaded = fullyLoaded
					total = newTotal
					viewModel?.total = total

					val wasRefreshing = isRefreshing
					// While refreshing, only a response that starts at the first item (from is 1
					// or null) clears the old rows. Any other page is dropped here, after total
					// and fullyLoaded have already been updated.
					if (isRefreshing && (it.from == 1 || it.from == null)) {
						isRefreshing = false
						prepareRvItemsForLoad()
					} else if (isRefreshing) {
						return@subscribe
					}

					adapter?.addItems(processAction(it.data))
					// The cached list leaves out LOADING placeholder rows.
					viewModel?.apply { itemsList = items.filter { it.getViewType() != Constants.LOADING } as List<T> }

					postProcessAction?.invoke(it.data)

					if (wasRefreshing) rv.layoutManager?.scrollToPosition(0)
					// page advances only on success, so a failed request asks for the same page
					// again.
					page++
					viewModel?.page = page
					pendingSubscription = null
				}, {
					it.printStackTrace()
					onItemsFetchListener?.onFetchFailed(isRefreshing)
					// After a failed refresh only the flag is cleared. After a failed page load
					// the pending subscription is dropped.
					if (isRefreshing) {
						isRefreshing = false
					} else {
						pendingSubscription = null
					}
				})

		// Adding the request to RVInfo's CompositeSubscription lets the owner cancel it. This
		// relies on start having set rvInfo.
		rvInfo?.subscriptions?.add(pendingSubscription!!)
	}

	/**
	 * ListType - API response list
	 * ResponseItemType - Response item type
	 * T - type of list item
	 */
	protected fun <ListType : List<ResponseItemType>, ResponseItemType : ViewType>
			/**
			 * Treats the whole list response as one page: total becomes its size and fullyLoaded
			 * becomes true, so later calls return at once.
			 */
			listReqFunc(requestAction: () -> Observable<ListType>,
									processAction: (List<ResponseItemType>) -> List<T?>,
									postProcessAction: ((List<ResponseItemType>) -> Unit?)? = null) {
		if (fullyLoaded) return

		val oldItems = viewModel?.itemsList
		if (total < 0 && oldItems != null) {
			viewModel?.apply {
				this@_BaseRecyclerView.total = total!!
				this@_BaseRecyclerView.page = page!!
				this@_BaseRecyclerView.fullyLoaded = fullyLoaded!!
				adapter?.addItems(oldItems)
				rv.scrollToPosition(scrollPosition ?: 0)
				logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc restore old items ${oldItems.size} page $page fullyLoaded $fullyLoaded")
			}
			return
		}

		logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc new request total $total oldItems $page")
		pendingSubscription = requestAction.invoke()
				.subscribe({
					total = it.size
					fullyLoaded = true
					viewModel?.fullyLoaded = fullyLoaded
					viewModel?.total = total

					val wasRefreshing = isRefreshing
					// A list response has no from field, so a refresh always replaces the old
					// rows.
					if (isRefreshing) {
						isRefreshing = false
						prepareRvItemsForLoad()
					}

					adapter?.addItems(processAction(it))
					viewModel?.apply { itemsList = items.filter { it.getViewType() != Constants.LOADING } as List<T> }

					postProcessAction?.invoke(it)
					if (wasRefreshing) rv.layoutManager?.scrollToPosition(0)
					page++
					viewModel?.page = page
					pendingSubscription = null
				}, {
					it.printStackTrace()
					onItemsFetchListener?.onFetchFailed(isRefreshing)
					if (isRefreshing) {
						isRefreshing = false
					} else {
						pendingSubscription = null
					}
				})

		rvInfo?.subscriptions?.add(pendingSubscription!!)
	}

	/**
	 * Loads a single item and shows it as the whole list
	 */
	protected fun singleItemReqFunc(requestAction: () -> Observable<T>) {
		if (fullyLoaded) return

		val oldItems = viewModel?.itemsList
		if (total < 0 && oldItems != null) {
			viewModel?.apply {
				this@_BaseRecyclerView.total = total!!
				this@_BaseRecyclerView.page = page!!
				this@_BaseRecyclerView.fullyLoaded = fullyLoaded!!
				adapter?.addItems(oldItems)
				rv.scrollToPosition(scrollPosition ?: 0)
				logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc restore old items ${oldItems.size} page $page fullyLoaded $fullyLoaded")
			}
			return
		}

		logd("TestViewModel", "${this@_BaseRecyclerView::class.java.canonicalName} defaultReqFunc new request total $total oldItems $page")
		pendingSubscription = requestAction.invoke()
				.subscribe({
					fullyLoaded = true
					viewModel?.fullyLoaded = fullyLoaded
					total = 1
					viewModel?.total = total

					val wasRefreshing = isRefreshing
					if (isRefreshing) {
						isRefreshing = false
						prepareRvItemsForLoad()
					}

					adapter?.addItems(listOf(it))
					viewModel?.apply { itemsList = items.filter { it.getViewType() != Constants.LOADING } as List<T> }

					if (wasRefreshing) rv.layoutManager?.scrollToPosition(0)
					page++
					viewModel?.page = page
					pendingSubscription = null
				}, {
					it.printStackTrace()
					onItemsFetchListener?.onFetchFailed(isRefreshing)
					if (isRefreshing) {
						isRefreshing = false
					} else {
						pendingSubscription = null
					}
				})

		rvInfo?.subscriptions?.add(pendingSubscription!!)
	}

	/**
	 * Defaults to equals. selectNewItem and selectSingleNewItem use this to match rows, so
	 * subclasses can compare by identity fields instead.
	 */
	open fun compareItems(first: T, second: T): Boolean {
		return first == second
	}

	/**
	 * Returning null leaves viewModel null, and the request helpers then skip all caching.
	 */
	open fun provideViewModel(fragment: Fragment?): BaseViewModel<T>? {
		return null
	}

	fun selectNewItem(item: T, isSingle: Boolean = true, needEvent: Boolean = true) {
		if (isSingle) {
			selectSingleNewItem(item)
		} else {
			// In multi-select mode this toggles membership. remove returns a non-null Boolean, so
			// the elvis branch adds the item only when no matching item was found.
			selectedItems.firstOrNull { compareItems(it, item) }?.run {
				selectedItems.remove(this)
			} ?: let {
				selectedItems.add(item)
			}
			adapter?.notifyItemChanged(items.indexOf(item))
		}
		if (needEvent) {
			onItemsInteractionListener?.onItemSelected(item)
		}
	}

	/**
	 * Clears the old row's highlight before marking the new one, so only the new row renders as
	 * selected.
	 */
	private fun selectSingleNewItem(item: T) {
		val oldItem = selectedItem
		oldItem?.run {
			items.indexOfFirst { compareItems(it as T, this) }.let {
				selectedItem = null
				if (it >= 0) {
					adapter?.notifyItemChanged(it)
				}
			}
		}
		selectedItem = item
		items.indexOfFirst { compareItems(it as T, item) }.let {
			if (it >= 0) {
				adapter?.notifyItemChanged(it)
			}
		}
	}

	/**
	 * Shuffled content rows are placed before all other rows; for example, [c1, c2, LOADING] may
	 * become [c2, c1, LOADING]. The view model receives only the content rows.
	 */
	fun shuffle() {
		val newItems = items.filter { it.getViewType() == Constants.CONTENT }.shuffled()
		val otherItems = items.filter { it.getViewType() != Constants.CONTENT }
		items.run {
			clear()
			addAll(newItems)
			addAll(otherItems)
		}
		viewModel?.itemsList = newItems as List<T>
		adapter?.notifyItemRangeChanged(0, items.size)
	}

	fun onContainerScroll(dX: Int, dY: Int) {
		infinitScrollListener?.onScrolled(rv, dX, dY)
	}

	/**
	 * Replaces any scroll-change listener already set on scrollView and forwards each delta to the
	 * infinite-scroll listener.
	 */
	fun wireScrollListener(scrollView: NestedScrollView?) {
		scrollView?.setOnScrollChangeListener { _: NestedScrollView?, x: Int, y: Int, oldX: Int, oldY: Int ->
			onContainerScroll(x - oldX, y - oldY)
		}
	}

	/**
	 * Prepares the listener against rv before forcing the load; this has no effect when
	 * refreshContent has not yet created a listener.
	 */
	fun forcePageLoad() {
		infinitScrollListener?.let {
			it.preparePageLoad(rv)
			it.forcePageLoad()
		}
	}

	/**
	 * Used only when selectNewItem is called with isSingle set to false.
	 */
	var selectedItems: MutableSet<T> = mutableSetOf()
	/**
	 * When false, viewModel never tries to obtain a view model.
	 */
	var haveViewModel = true

	override fun onQueryFilterChanged() {
		onItemsInteractionListener?.onFilterChanged()
	}

	interface ItemsFetchListener {
		fun onFetch(itemsCount: Int, fullyLoaded: Boolean)
		/**
		 * isRefreshing tells whether the failure happened during a refresh. The default
		 * implementation does nothing.
		 */
		fun onFetchFailed(isRefreshing: Boolean) {}
	}
	interface ItemsInteractionListener<T> {
		fun onItemSelected(item: T)
		fun onItemChanged(item: T?) {}
		fun onItemRemoved(item: T?) {}
		fun onItemMoved() {}
		fun onFilterChanged() {}
	}

}
