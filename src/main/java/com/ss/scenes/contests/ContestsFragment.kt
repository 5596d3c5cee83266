/*
 * Shows six contest sections for the user stored in Pref: created, entered, upcoming, open, in
 * progress and completed. Each section is a recycler view set up the same way, and its "see more"
 * opens a full list that keeps the section's sorters and current sort. The companion factories put
 * contest, candidacy and record ids into the arguments. On a fresh creation, onCreate copies the
 * contest id into contestIdToLoad, unless the contest terms have not been displayed yet, in which
 * case it shows the terms dialog instead. refreshData consumes that id once: it fetches the
 * contest and opens its details, using the candidacy variant when both a candidacy id and a
 * recording id are present.
 */
package com.ss.scenes.contests

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getContest
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.CompletedContestsRecyclerView
import com.ss.scenes.base.rv.widget.ContestsRecyclerView
import com.ss.scenes.base.rv.widget.CreatedContestsRecyclerView
import com.ss.scenes.base.rv.widget.EnteredContestsRecyclerView
import com.ss.scenes.base.rv.widget.InProgressContestsRecyclerView
import com.ss.scenes.base.rv.widget.OpenContestsRecyclerView
import com.ss.scenes.base.rv.widget.UpcomingContestsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.scenes.contests.dialog.ContestsDialogsManager

class ContestsFragment : BaseMainFragment()
{
    companion object
    {
        // Every section passes this same value as the third argument of initRecyclerView, so
        // changing it affects all six sections alike.
        private const val SECTION_ITEMS_COUNT: Int = 3
        
        // Both factories write this key, and onCreate is the only place that reads it back.
        const val ARG_CONTEST_ID = "arg_contest_id"
        
        // Only newInstanceCandidacy writes these two keys; the candidacyId and recordingId lazies
        // read them back.
        const val ARG_CANDIDACY_ID = "arg_candidacy_id"
        const val ARG_RECORD_ID = "arg_record_id"
        
        // With a null contestId the fragment gets no arguments and rvInfoInherited is dropped as
        // well. Only when an id is given are rvInfoInherited and the one-entry Bundle set.
        fun newInstance(
                contestId: String? = null,
                rvInfoInherited: _BaseRecyclerView.RVInfo? = null): ContestsFragment
        {
            return if (contestId == null)
                       ContestsFragment()
                   else
                       ContestsFragment().apply {
                           this.rvInfoInherited = rvInfoInherited
                           this.arguments = Bundle(1).apply { putString(ARG_CONTEST_ID, contestId) }
                       }
        }
        
        // Arguments are written only when both candidacyId and recordId are non-null. contestId
        // may still be null; onCreate then reads null back, because getString returns the stored
        // null, so no contest is loaded.
        fun newInstanceCandidacy(candidacyId: String?,
                                 contestId: String?,
                                 recordId: Int?): ContestsFragment
        {
            return if (candidacyId == null || recordId == null)
                       ContestsFragment()
                   else
                       ContestsFragment().apply {
                           this.arguments = Bundle().apply {
                               putString(ARG_CANDIDACY_ID, candidacyId)
                               putString(ARG_CONTEST_ID, contestId)
                               putInt(ARG_RECORD_ID, recordId)
                           }
                       }
        }
    }
    
    /**
     * Set only by onCreate on a fresh creation. It is nulled when the terms dialog is shown, and
     * refreshData nulls it before fetching. It is not saved with the instance state, so the
     * deep-link fetch runs at most once per fresh creation.
     */
    private var contestIdToLoad: String? = null
    
    /**
     * Evaluated on first access, which in this fragment happens in refreshData's success callback.
     */
    val candidacyId by lazy {
        this.arguments?.getString(ARG_CANDIDACY_ID)
    }
    
    /**
     * The containsKey check keeps a missing key as null. Bundle.getInt would otherwise return 0,
     * which could not be told apart from a real record id of 0.
     */
    val recordingId by lazy {
        this.arguments.let {
            if (it != null && it.containsKey(ARG_RECORD_ID))
                it.getInt(ARG_RECORD_ID)
            else
                null
        }
    }
    
    /**
     * Each getter calls findViewById on every access. It returns null while no view exists, and
     * callers use ?. so a missing view skips its setup.
     */
    val contestsCreatedContestsRV: CreatedContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsCreatedContestsRV)
    
    val contestsEnteredContestsRV: EnteredContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsEnteredContestsRV)
    
    val contestsUpcomingContestsRV: UpcomingContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsUpcomingContestsRV)
    
    val contestsOpenContestsRV: OpenContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsOpenContestsRV)
    
    val contestsInProgressContestsRV: InProgressContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsInProgressContestsRV)
    
    val contestsCompletedContestsRV: CompletedContestsRecyclerView?
        get() = this.view?.findViewById(R.id.contestsCompletedContestsRV)
    
    val contestsCreateButton: View?
        get() = this.view?.findViewById(R.id.contestsCreateButton)
    
    val contestsTermsOfServiceView: TextView?
        get() = this.view?.findViewById(R.id.contestsTermsOfServiceView)
    
    /**
     * listOfNotNull drops any section missing from the layout, so without a view the list is
     * empty. All six concrete types are returned as ContestsRecyclerView.
     */
    override fun getItemsContainersList(): List<ContestsRecyclerView>
        {
            return listOfNotNull(
                    contestsCreatedContestsRV,
                    contestsEnteredContestsRV,
                    contestsUpcomingContestsRV,
                    contestsOpenContestsRV,
                    contestsInProgressContestsRV,
                    contestsCompletedContestsRV
            )
        }
    
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean
    {
        this.inflateLayout(R.layout.toolbar_main_fragment_back_notifications, toolbarContainer)
        
        return true
    }
    
    override fun getToolbarTitleRes(): Int?
    {
        return R.string.contests
    }
    
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        
        // A saved state means the fragment is being recreated. Skipping this block keeps it from
        // reopening the contest details or the terms dialog after, for example, a rotation.
        if (savedInstanceState == null)
        {
            this.contestIdToLoad = this.arguments.let {
                if (it != null && it.containsKey(ARG_CONTEST_ID))
                    it.getString(ARG_CONTEST_ID)
                else
                    null
            }
            
            // Example: created with contest id "k9" while Pref.wasContestEulaDisplayed is false
            // gives contestIdToLoad = null and shows the dialog. A later refreshData then returns
            // at once, and the details are not opened.
            if (!Pref.wasContestEulaDisplayed)
            {   // Show the contest terms of service while they have not been displayed yet.
                
                this.contestIdToLoad = null // Skip loading the requested contest.
                ContestsDialogsManager.showContestTermsOfService(this.childFragmentManager)
            }
        }
    }
    
    override fun initContents()
    {
        this.initUI()
        
        this.initTermsOfService()
    }
    
    private fun initUI()
    {
        // Throws if Pref holds no user; every section below needs user.id.
        val user = Pref.user!!
        
        // Fetch created contests.
        
        this.contestsCreatedContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // Default contest sorters, starting on RECENT. The see-more lambda passes the same
            // sorter list so the full list offers the same choices.
            this.configureSorters(SorterUtils.getDefaultContestsSorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            // selectedSorter is read when the click happens, not at setup. The full list therefore
            // opens with whatever sort the user picked in this section.
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.CreatedContests,
                                        SorterUtils.getDefaultContestsSorters(),
                                        this.selectedSorter,
                                        title = ItemsType.CreatedContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Fetch entered contests.
        
        this.contestsEnteredContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // Unlike the other five sections, entered contests use the popularity sorter set. The
            // see-more call below passes that same set, and the two must stay in step.
            this.configureSorters(SorterUtils.getContestsPopularitySorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.EnteredContests,
                                        SorterUtils.getContestsPopularitySorters(),
                                        this.selectedSorter,
                                        title = ItemsType.EnteredContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Fetch upcoming contests.
        
        this.contestsUpcomingContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // Only the upcoming section reports fetch completion to getStopRefreshRvListener(), so the
            // refresh indicator's end follows that section alone.
            this.onItemsFetchListener = getStopRefreshRvListener()
            
            this.configureSorters(SorterUtils.getDefaultContestsSorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.UpcomingContests,
                                        SorterUtils.getDefaultContestsSorters(),
                                        this.selectedSorter,
                                        title = ItemsType.UpcomingContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Fetch open contests.
        
        this.contestsOpenContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // Same default sorters and RECENT start as the created and upcoming sections.
            this.configureSorters(SorterUtils.getDefaultContestsSorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.OpenContests,
                                        SorterUtils.getDefaultContestsSorters(),
                                        this.selectedSorter,
                                        title = ItemsType.OpenContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Fetch in progress contests.
        
        this.contestsInProgressContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // Same setup as the open section; only the ItemsType in the see-more data differs.
            this.configureSorters(SorterUtils.getDefaultContestsSorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.InProgressContests,
                                        SorterUtils.getDefaultContestsSorters(),
                                        this.selectedSorter,
                                        title = ItemsType.InProgressContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Fetch completed contests.
        
        this.contestsCompletedContestsRV?.apply {
            this.userId = user.id
            
            this.isDetailedUI = true
            
            // The completed section follows the same sequence: sorters, then initRecyclerView,
            // then start, then the see-more handler.
            this.configureSorters(SorterUtils.getDefaultContestsSorters(), ItemsSorterType.RECENT)
            this.initRecyclerView(Constants.VERT, 0, SECTION_ITEMS_COUNT, false)
            this.start(this@ContestsFragment.rvInfo, null, null, null, false, true)
            
            this.onSeeMoreClick {
                this@ContestsFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        ItemsType.CompletedContests,
                                        SorterUtils.getDefaultContestsSorters(),
                                        this.selectedSorter,
                                        title = ItemsType.CompletedContests.stringValue
                                ),
                                this@ContestsFragment.rvInfo))
            }
        }
        
        
        // Init onClicks.
        
        this.contestsCreateButton?.onClick {
            // Opens a new CreateContestFragment each time with no arguments, through the same
            // activity navigation the sections use.
            this@ContestsFragment.rvInfo.activity.gotoFragment(CreateContestFragment())
        }
    }
    
    private fun initTermsOfService()
    {
        // Link that opens the contest terms of service dialog.
        
        val termsOfServiceSpan = SpannableStringBuilder()
        
        // The span's click shows the same terms dialog that onCreate shows, on this fragment's
        // childFragmentManager.
        termsOfServiceSpan.appendLinkSpan(getStringFromApp(R.string.contest_terms_of_service)) {
            ContestsDialogsManager.showContestTermsOfService(this.childFragmentManager)
        }
        
        
        this.contestsTermsOfServiceView?.apply {
            // Clickable spans only receive taps when the TextView has LinkMovementMethod; without
            // it the link text does nothing.
            this.movementMethod = LinkMovementMethod.getInstance()
            
            // SPANNABLE keeps the link span attached to the text the view stores.
            this.setText(termsOfServiceSpan, TextView.BufferType.SPANNABLE)
        }
    }
    
    override fun refreshData()
    {
        // Nothing to do unless onCreate left a pending contest id.
        val contestId = this.contestIdToLoad ?: return
        
        // Cleared before the request starts, so another refreshData call during the fetch, or
        // after a failure, does not fetch again.
        this.contestIdToLoad = null
        
        this.showOrHideProgress(true)
        
        // The subscription is kept in subscriptions alongside the fragment's others. The success
        // callback gets the fetched contest as it.
        this.subscriptions.add(
                BackendManager.getContest(contestId)
                        .subscribe({
                                       this.showOrHideProgress(false)
                                       
                                       // Example: newInstanceCandidacy("c1", "k9", 5) leads to
                                       // ContestDetailsFragment.newInstanceCandidacy(contest,
                                       // "c1", 5, rvInfo). newInstance("k9") has neither key set,
                                       // so it leads to the plain
                                       // ContestDetailsFragment.newInstance.
                                       val candidacyId = this.candidacyId
                                       val recordingId = this.recordingId
                                       
                                       // Direct deep linking.
                                       
                                       this.rvInfo.activity.gotoFragment(
                                               if (candidacyId != null && recordingId != null)
                                                   ContestDetailsFragment.newInstanceCandidacy(
                                                           it,
                                                           candidacyId,
                                                           recordingId,
                                                           this.rvInfo)
                                               else
                                                   ContestDetailsFragment.newInstance(it, this.rvInfo))
                                       
                                   }, {
                                       // On failure the progress is hidden and the error message
                                       // is shown. Because contestIdToLoad was already cleared,
                                       // the contest is not requested again.
                                       this.showOrHideProgress(false)
                                       
                                       it.printStackTrace()
                                       
                                       alert(it.localizedMessage)
                                   }))
    }
    
    /**
     * Layout holding the six section views, the create button and the terms text that the getters
     * above look up.
     */
    override fun getLayoutRes() = R.layout.fragment_contests
    override fun getToolbarColor() = R.color.ss_blue_really_dark
}
