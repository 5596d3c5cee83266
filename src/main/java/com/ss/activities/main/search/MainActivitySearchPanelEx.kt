/*
 * Extension functions on MainActivity run the toolbar search: initSearchToolbar wires the input,
 * overlay and tag-suggestion adapter, and each edit reposts searchRunnable on searchHandler after
 * Constants.SEARCH_DELAY, while picking a suggestion calls onSearch directly. onSearch filters the
 * typed text and hands it to onSearchText, which builds a SearchInfoDetails of JSON queries and,
 * depending on the foreground fragment, fills the custom list panel, opens the tags panel or
 * refreshes the search pager adapter. showSearchPanel and hideSearchPanel switch visibility,
 * focus, keyboard and background colour, and both return early when isSearchPanelShown already
 * matches. The activity's isSearchByTag flag is shared between the text watcher and the suggestion
 * click, so that picking a tag does not also queue a plain search.
 */
package com.ss.activities.main.search

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import com.github.florent37.viewanimator.ViewAnimator
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.KTextWatcher
import com.pawegio.kandroid.runDelayedOnUiThread
import com.pawegio.kandroid.visible
import com.ss.App
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.extensions.requestFocusForInput
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.tags.SearchTagsSuggestionAdapter
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView.RVInfo
import com.ss.scenes.blocking.BlockedUsersFragment
import com.ss.scenes.common.ArtistProfileFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.manager.RvItemsTypesManager
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.home.HomeFragment
import com.ss.scenes.listen.ListenFragment
import com.ss.scenes.profile.MyRecordingsFragment
import com.ss.scenes.sing.SingFragment
import com.ss.scenes.user.UserProfileFragment
import org.json.JSONObject
import rx.subscriptions.CompositeSubscription

/**
 * Shorter queries do not search: "ab" (length 2) only hides the slider in onSearch, while "abc"
 * reaches onSearchText; showSearchPanel uses the same bound to decide whether to reveal results on
 * open.
 */
private const val SEARCH_MIN_LENGTH = 3
/**
 * Passed as countLimit to both tag result lists in searchByTags, which offer a see-more action for
 * the full list.
 */
private const val SEARCH_ITEMS_LIMIT = 4

/**
 * Does nothing when searchToolbarContainer is null; it calls initSearchPanel first so that
 * rvSearchInfo exists before the suggestion adapter below dereferences it.
 */
fun MainActivity.initSearchToolbar() {
    searchToolbarContainer?.run {
        val searchInput = findViewById<AutoCompleteTextView>(R.id.toolbar_search_edit)
        // The cast requires the resource to be a bitmap drawable; it is rescaled to a 24dp square
        // so the leading icon has a fixed size whatever the source image size.
        val icon = ContextCompat.getDrawable(App.context, R.drawable.ic_search_dark) as BitmapDrawable
        val bitmap = Bitmap.createScaledBitmap(icon.bitmap,
                24.dpToPx(), 24.dpToPx(), false)
        val searchIcon = BitmapDrawable(resources, bitmap)
        searchInput.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null)
        initSearchPanel()

        findViewById<View>(R.id.toolbar_search_back).onClick {
            hideSearchPanel(true)
        }
        findViewById<ImageView>(R.id.toolbar_search_menu)?.onClick {
            openNavigationMenu()
            hideKeyboard()
        }
        searchPanelOverlay?.onClick {
            hideSearchPanel(true)
        }

        searchInput.also {
            // Every change cancels the pending search and reposts it, so quick typing of "abc"
            // within Constants.SEARCH_DELAY leaves a single queued run of searchRunnable instead
            // of three.
            it.addTextChangedListener(KTextWatcher().apply {
                afterTextChanged {
                    logd("SearchTagsSuggestion", "afterTextChanged isSearchByTag $isSearchByTag")
                    if (!isSearchByTag) {
                        logd("SearchTagsSuggestion", "searchHandler.postDelayed")
                        searchHandler.run {
                            removeCallbacks(searchRunnable)
                            postDelayed(searchRunnable, Constants.SEARCH_DELAY)
                        }
                    }
                    // Cleared after every change, so a flag set by a suggestion click skips
                    // exactly one watcher callback.
                    isSearchByTag = false
                }
            })
        }

        // rvSearchInfo was assigned by initSearchPanel above, so the non-null assertion holds
        // here.
        val adapter = SearchTagsSuggestionAdapter(rvSearchInfo!!, context)
        searchInput.setAdapter(adapter)
        searchInput.onItemClickListener = AdapterView
                .OnItemClickListener { _, _, _, _ ->
                    val text = searchInput.text.toString()
                    // Set before setText, whose text change the watcher then skips.
                    isSearchByTag = true
                    searchInput.setText(text)
                    // Moves the cursor to the end of the replaced text.
                    searchInput.setSelection(searchInput.text.length)

                    // The completion's own text change ran the watcher, which queued a plain
                    // debounced search; this cancels it so only the tag search below runs.
                    searchHandler.removeCallbacks(searchRunnable)
                    findCurrentFragment()?.run {
                        this.fragmentSearchInfo?.run {
                            searchText = text
                            isSearchByTag = true
                        }
                    }
                    // With isForTag, onSearch strips a leading "#", e.g. "#rock" becomes "rock",
                    // and bypasses the minimum-length check.
                    onSearch(isForTag = true)
                }
    }
}

/**
 * Looks the view up on each call, so it returns null whenever the toolbar layout is not in the
 * activity.
 */
fun MainActivity.findSearchInput(): AutoCompleteTextView? = findViewById<AutoCompleteTextView?>(R.id.toolbar_search_edit)

/**
 * An explicit fragment takes priority; otherwise the foreground fragment is used, and the result
 * is null when that is not a BaseMainFragment.
 */
fun MainActivity.findCurrentFragment(fragment: BaseMainFragment? = null): BaseMainFragment? {
    return fragment ?: foregroundFragment() as? BaseMainFragment
}

fun MainActivity.hideSearchPanel(animated: Boolean = false, fragment: BaseMainFragment? = null) {
    // Makes repeated hide calls harmless.
    if (!isSearchPanelShown) {
        return
    }

    // Prioritise search by tags panel
    if (searchTagsSearchContainer?.visible == true) {
        closeSearchByTagsPanel()
        return
    }

    if (searchCustomSearchContainer?.visible == true) {
    }

    // Hide search panel
    slideSearchView?.apply {
        showOrHide(false, slideRevealAnimation = animated)
    }

    // After the fade, the container is hidden and its alpha reset to 1 so it is not left
    // transparent for the next show.
    if (animated) {
        ViewAnimator.animate(searchToolbarContainer)
                .fadeOut()
                .duration(200)
                .onStop {
                    searchToolbarContainer?.apply {
                        isVisible = false
                        alpha = 1f
                    }
                }
                .start()
    } else {
        searchToolbarContainer?.apply {
            isVisible = false
        }
    }

    hideKeyboard()
    searchPanelOverlay?.isVisible = false

    // Restores the background to the foreground fragment's toolbar colour, falling back to
    // ss_blue_really_dark for non-BaseMainFragment screens; when animated this waits 100 ms.
    val changeStatusBarColor: () -> Unit = {
        val backgroundId = foregroundFragment().let {
            if (it is BaseMainFragment) {
                it.getToolbarColor()
            } else {
                R.color.ss_blue_really_dark
            }
        }
        val color = ContextCompat.getColor(this, backgroundId)
        mainContentContainer?.setBackgroundColor(color)
    }

    if (animated) {
        runDelayedOnUiThread(100) {
            changeStatusBarColor()
        }
    } else {
        changeStatusBarColor()
    }

    findCurrentFragment(fragment)?.
            fragmentSearchInfo?.isSearchVisible = false

    logd("MainActivitySearch", "isSearchPanelShown = false ${fragment} ${foregroundFragment() as? BaseMainFragment}")
    // Set only at the end, so the early return for the tags panel leaves the search panel counted
    // as shown.
    isSearchPanelShown = false
}

fun MainActivity.showSearchPanel(animated: Boolean = false, fragment: BaseMainFragment? = null) {
    if (isSearchPanelShown) {
        return
    }

    val text = findSearchInput()?.text
    // Results are revealed on open only for non-blank text of at least SEARCH_MIN_LENGTH
    // characters: reopening with "ab" keeps the slider hidden, with "abc" shows it.
    if (text == null || text.isBlank() || text.length < SEARCH_MIN_LENGTH) {
        slideSearchView?.apply {
            isVisible = false
        }
    } else {
        slideSearchView?.apply {
            showOrHide(true, slideRevealAnimation = animated)
        }
    }

    if (animated) {
        ViewAnimator.animate(searchToolbarContainer)
                .fadeIn()
                .duration(200)
                .onStart {
                    searchToolbarContainer?.run {
                        isVisible = true
                    }
                }
                .onStop {
                    searchToolbarContainer?.run {
                        alpha = 1f
                    }
                }
                .start()
    } else {
        searchToolbarContainer?.apply {
            isVisible = true
        }
    }

    val requestFocusForSearch: () -> Unit = {
        findSearchInput()?.let {
            requestFocusForInput(it)
        }
    }

    searchPanelOverlay?.isVisible = true
    // The flag of the screen the search opens from, by the rule of initSearchPanel.
    rvSearchInfo?.run {
        flag = when (fragment ?: foregroundFragment()) {
            is ListenFragment -> Constants.FROM_LISTEN_TAB
            is SingFragment, is HomeFragment -> Constants.FROM_NORMAL
            else -> flag
        }
    }

    val changeStatusBarColor: () -> Unit = {
        val backgroundId = R.color.ss_blue_really_dark
        mainContentContainer?.setBackgroundColor(ContextCompat.getColor(this, backgroundId))
    }

    // Focus, colour and page choice wait 100 ms when animated; the page is chosen only in this
    // branch, so a non-animated open leaves the pager on its current page.
    if (animated) {
        runDelayedOnUiThread(100) {
            requestFocusForSearch()
            changeStatusBarColor()

            // These screens open the search pager on its second page
            val itemIndex = when (fragment ?: foregroundFragment()) {
                is ListenFragment,
                is UserProfileFragment,
                is MyRecordingsFragment -> 1
                else -> 0
            }

            // Without smooth scrolling the jump to the chosen page is immediate.
            searchPager?.setCurrentItem(itemIndex,  false)
        }
    } else {
        requestFocusForSearch()
        changeStatusBarColor()
    }

    findCurrentFragment(fragment)?.
            fragmentSearchInfo?.isSearchVisible = true

    logd("MainActivitySearch", "isSearchPanelShown = true ${fragment} ${foregroundFragment() as? BaseMainFragment}")
    isSearchPanelShown = true
}

/**
 * setText fires the text watcher, which queues a debounced search unless the activity's
 * isSearchByTag is set; cancelling it straight after leaves only the direct onSearch. The
 * parameter isSearchByTag shadows the activity property and is passed on as isForTag.
 */
fun MainActivity.setSearchText(text: String, isSliderVisible: Boolean, isSearchByTag: Boolean) {
    findSearchInput()?.setText(text)
    searchHandler.removeCallbacks(searchRunnable)
    onSearch(isSliderVisible, isSearchByTag)
}

/****************************************************************************************
 *                                  Search panel
 ****************************************************************************************/
fun MainActivity.initSearchPanel() {
    // An existing rvSearchInfo is reused, so its flag and subscriptions carry over between calls;
    // a new one is stored only when none exists.
    val rvInfo = rvSearchInfo ?: RVInfo(this, CompositeSubscription(), 0)

    if (rvSearchInfo == null) {
        rvSearchInfo = rvInfo
    }

    rvInfo.run {
        // Screens other than Listen, Sing and Home keep the previous flag, or FROM_NORMAL when the
        // info was just created.
        flag = when (foregroundFragment()) {
            is ListenFragment -> Constants.FROM_LISTEN_TAB
            is SingFragment, is HomeFragment -> Constants.FROM_NORMAL
            else -> rvSearchInfo?.flag ?: Constants.FROM_NORMAL
        }
    }

    searchPager?.apply {
        searchTabsView?.setupWithViewPager(this)
        // Keeps two pages on each side of the current one alive, so switching search tabs does not
        // rebuild them.
        offscreenPageLimit = 2

        // The pager adapter gets its own RVInfo, a separate object from rvSearchInfo, so the flag
        // assignments here and in showSearchPanel do not touch it.
        val adapter = SearchPagerAdapter(supportFragmentManager, RVInfo(this@initSearchPanel, CompositeSubscription(), 0))
        searchPagerAdapter = adapter
        setAdapter(adapter)
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only page selection is forwarded to the adapter; scroll callbacks are ignored.
            override fun onPageSelected(position: Int) {
                adapter.pageSelected(position)
            }

        })
    }

    searchTagsRecordingsClose?.onClick {
        closeSearchByTagsPanel()
    }
}

/**
 * Gives the pager an empty SearchInfoDetails and hides both side panels; closeCustomSearchPanel
 * only hides, so any custom list views stay in their container.
 */
fun MainActivity.clearSearchPanel() {
    searchPagerAdapter?.refreshSearchData(SearchInfoDetails())
    closeSearchByTagsPanel()
    closeCustomSearchPanel()
}

/**
 * isSliderVisible defaults to whether the panel is open, so the slider animates only while the
 * search panel is on screen.
 */
fun MainActivity.onSearch(isSliderVisible: Boolean = isSearchPanelShown, isForTag: Boolean = false) {
    var text = findSearchInput()?.text.toString()
    // "#rock" becomes "rock" for a tag search; for a plain search it becomes "", which then takes
    // the too-short branch below, so a hash-prefixed query never runs as a plain search.
    if (text.startsWith("#")){
        if (isForTag){
            logd("SearchTagsSuggestion", "search for tag")
            text = text.removePrefix("#")
        } else {
            logd("SearchTagsSuggestion", "deny search for tag")
            text = ""
        }
    } else {
        logd("SearchTagsSuggestion", "default search isForTag $isForTag")
    }

    // A tag search always runs, even for an empty string; otherwise text shorter than
    // SEARCH_MIN_LENGTH only hides the slider and leaves earlier results in place.
    if (isForTag) {
        if (isSliderVisible) {
            slideSearchView?.showOrHide(true, slideRevealAnimation = true)
        }
        onSearchText(text, true)

    } else if (text.isBlank() || text.length < SEARCH_MIN_LENGTH) {
        if (isSliderVisible) {
            slideSearchView?.showOrHide(false, slideRevealAnimation = true)
        }

    } else {
        if (isSliderVisible) {
            slideSearchView?.showOrHide(true, slideRevealAnimation = true)
        }

        onSearchText(text, false)
    }
}

/**
 * Builds one SearchInfoDetails for all result kinds and routes it by the foreground fragment to
 * the custom list, the tags panel or the pager.
 */
private fun MainActivity.onSearchText(text: String, isForTag: Boolean) {
    val searchInfo = SearchInfoDetails().apply {
        searchText = text
        tagRecordingsSearchText = text
        // JSONObject.quote escapes the text into a JSON string, so ab"c gives
        // {"song.title":"ab\"c"} and cannot break the query object.
        recordingsQuery = "{\"song.title\":${JSONObject.quote(text)}}"
        songsQuery = "{\"title\":${JSONObject.quote(text)}}"
        artistsQuery = "{\"name\":${JSONObject.quote(text)}}"
        membersQuery = "{\"screen_name\":${JSONObject.quote(text)}}"
        genresQuery = "{\"name\":${JSONObject.quote(text)}}"
    }

    var isCustomSearch = false
    var customSearchData: ItemsListData? = null

    // MyRecordingsFragment and BlockedUsersFragment always use the custom panel; ItemsListFragment
    // does so only for the three user recording types; the two profile screens only narrow the
    // pager search by id.
    foregroundFragment()?.let {
        when (it) {
            is MyRecordingsFragment -> {
                isCustomSearch = true

                if (!isForTag) {
                    customSearchData = ItemsListData(
                            ItemsType.MyRecordings,
                            query = searchInfo.recordingsQuery)
                } else {
                    customSearchData = ItemsListData(
                            ItemsType.MyTagsRecordings,
                            searchText = text)
                }

                // Marks the search as the current user's own items, using the stored user's id.
                searchInfo.isMyItems = true
                searchInfo.searchUserId = Pref.user?.id
            }

            is ArtistProfileFragment -> {
                searchInfo.searchItemId = it.artistId
            }
            is UserProfileFragment -> {
                searchInfo.searchUserId = it.userId
            }

            is BlockedUsersFragment -> {
                isCustomSearch = true
                customSearchData = ItemsListData(
                        ItemsType.BlockableMembers,
                        query = searchInfo.membersQuery)
            }

            is ItemsListFragment -> {
                // For other item types customSearchData is set here but isCustomSearch stays
                // false, so the pager is refreshed instead.
                searchInfo.searchItemId = it.itemsListData.itemId
                customSearchData = it.itemsListData

                when (it.itemsListData.itemsType) {
                    ItemsType.UserRecordings,
                    ItemsType.UserDuetsAndJams,
                    ItemsType.UserFeaturedRecordings -> {
                        isCustomSearch = true
                        // Keeps the list's own type and swaps its query for the recordings query;
                        // a tag search then turns it into TagsRecordings with searchText and no
                        // query.
                        customSearchData = customSearchData!!.copy(it.itemsListData.itemsType, null,
                                query = searchInfo.recordingsQuery)

                        if (isForTag) {
                            customSearchData = customSearchData!!.copy(
                                    itemsType = ItemsType.TagsRecordings,
                                    searchText = text,
                                    query = null
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    // The custom panel takes precedence, so a tag search from MyRecordingsFragment shows
    // MyTagsRecordings there instead of opening the tags panel; a plain search without a custom
    // target empties the custom container but does not hide it.
    if (isCustomSearch && customSearchData != null) {
        customSearchByText(searchInfo, customSearchData!!)
    } else if (isForTag){
        searchByTags(searchInfo)
    } else {
        clearCustomSearch()
    }

    // Runs for tag searches too, so the pager and the tags panel update together.
    if (!isCustomSearch) {
        searchPagerAdapter?.refreshSearchData(searchInfo)
    }
}

/****************************************************************************************
 *                                  Search by tags panel
 ****************************************************************************************/
fun MainActivity.searchByTags(searchInfo: SearchInfoDetails) {
    // Without a search text or rvSearchInfo it returns before showing the panel.
    val text = searchInfo.searchText ?: return
    val rvInfo = rvSearchInfo ?: return

    searchTagsSearchContainer?.apply {
        isVisible = true
    }

    // Both lists share rvSearchInfo and are reinitialised and restarted on every call with the new
    // text; a missing user id is passed as 0.
    searchTagsRecordingsRV?.run {
        isMyRecordings = searchInfo.isMyItems
        initRecyclerView(Constants.VERT, countLimit = SEARCH_ITEMS_LIMIT, heightLimit = false, userId = searchInfo.searchUserId ?: 0)
        start(rvInfo, tagsSearchText = text)
        // See-more opens the full list: MyTagsRecordings for the user's own items, otherwise
        // UserTagsRecordings, with the same text and user id.
        onSeeMoreClick {
            gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(
                            itemsType = if (searchInfo.isMyItems) {
                                ItemsType.MyTagsRecordings
                            } else {
                                ItemsType.UserTagsRecordings
                            },
                            searchText = text,
                            userId = searchInfo.searchUserId,
                            isSearchResultContainer = true
                    ),
                    rvInfo
            ))
        }
    }

    searchTagsThreadsRV?.run {
        initRecyclerView(Constants.VERT, countLimit = SEARCH_ITEMS_LIMIT, heightLimit = false, userId = searchInfo.searchUserId ?: 0)
        start(rvInfo, tagsSearchText = text)
        onSeeMoreClick {
            gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(ItemsType.TagsMbThreads, searchText = text, userId = searchInfo.searchUserId,
                            isSearchResultContainer = true),
                    rvInfo
            ))
        }
    }
}

fun MainActivity.closeSearchByTagsPanel() {
    searchTagsSearchContainer?.apply {
        isVisible = false
    }
}

/****************************************************************************************
 *                                  Custom search panel
 ****************************************************************************************/
fun MainActivity.customSearchByText(searchInfo: SearchInfoDetails, itemsListData: ItemsListData) {
    searchCustomSearchContainer?.apply {
        isVisible = true
    }

    clearCustomSearch()

    searchCustomRvContainer?.run {
        val itemsListRV: _BaseRecyclerView<*> = RvItemsTypesManager.getItemsContentRV(this@customSearchByText, itemsListData.itemsType)
        val rvInfo = RVInfo(this@customSearchByText, CompositeSubscription())

        // -1 is MATCH_PARENT in ViewGroup.LayoutParams, so the list fills the container in both
        // directions.
        itemsListRV.layoutParams = ViewGroup.LayoutParams(-1, -1)

        itemsListRV.haveViewModel = false
        itemsListRV.isItemsListContainer = itemsListData.isSearchResultContainer
        itemsListRV.heightLimit = false
        itemsListRV.hasItemsSeparator = false
        itemsListRV.rvInfo = rvInfo

        itemsListRV.itemId = itemsListData.itemId
        itemsListRV.itemUUId = itemsListData.itemUUId
        itemsListRV.isCurrentUser = itemsListData.isCurrentUser
        itemsListRV.hasThreeDotsButton = itemsListData.hasThreeDotsButton

        // Sorters are configured only for a non-empty list, using the selected sorter or else the
        // first; the cast requires the list view for such types to be an ItemsListWrapperView.
        itemsListData.sortersList?.let {
            if (it.isNotEmpty()) {
                itemsListRV.hasExtendedSorter = true
                val sorter = itemsListData.selectedSorter ?: it.first()
                (itemsListRV as ItemsListWrapperView).configureSorters(it, sorter.type)
            }
        }

        // Configuration and start come before addView, so the list is fully set up when it is
        // attached.
        itemsListRV.initRecyclerView(Constants.VERT, userId = itemsListData.userId ?: 0)
        itemsListRV.start(rvInfo, itemsListData.query, itemsListData.searchText)
        addView(itemsListRV)
    }
}

/**
 * Only hides the container; its list views stay until clearCustomSearch removes them.
 */
fun MainActivity.closeCustomSearchPanel() {
    searchCustomSearchContainer?.apply {
        isVisible = false
    }
}

/**
 * Removes the lists but leaves the container's visibility unchanged.
 */
fun MainActivity.clearCustomSearch() {
    searchCustomRvContainer?.run {
        removeAllViews()
    }
}

fun MainActivity.releaseSearchRV() {
}
