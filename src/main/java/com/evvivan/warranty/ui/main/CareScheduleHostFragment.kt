/*
 * Hosts two swipeable tabs, a schedule page and a seasonal care page, in a ViewPager2 linked to a
 * TabLayout. Other code may call selectPage at any time. If the view is not ready yet, the request
 * is stored in pendingPage and pendingSeason and replayed at the end of onViewCreated. Applying a
 * request switches the page at once and, for the seasonal page, forwards the season to the child
 * fragment in a posted task.
 */
package com.evvivan.warranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.ui.tools.SeasonalCareFragment
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable

/**
 * 保养提醒宿主 Tab：左「提醒」、右「季节」
 */
class CareScheduleHostFragment : Fragment(), DemoRefreshable {

    private var viewPager: ViewPager2? = null
    /**
     * -1 means no pending request. onViewCreated replays only 0 or 1, so an out-of-range page
     * stored here is dropped rather than clamped.
     */
    private var pendingPage: Int = -1
    private var pendingSeason: InspectionScoreEngine.Season? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.host_tab_layout)
        val pager = view.findViewById<ViewPager2>(R.id.host_view_pager)
        viewPager = pager

        val titles = listOf(
            getString(R.string.subtab_schedule),
            getString(R.string.subtab_seasonal)
        )

        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment {
                return if (position == 0) {
                    ScheduleFragment()
                } else {
                    SeasonalCareFragment()
                }
            }
        }
        // Keeps the neighbouring page built too; with only two pages, both children normally stay
        // alive.
        pager.offscreenPageLimit = 1

        TabLayoutMediator(tabLayout, pager) { tab, pos ->
            tab.text = titles[pos]
        }.attach()

        if (pendingPage in 0..1) {
            applyPageAndSeason(pendingPage, pendingSeason)
            pendingPage = -1
            pendingSeason = null
        }
    }

    /**
     * @param page 0=提醒，1=季节
     * @param season 跳到季节页时可选指定季节
     */
    fun selectPage(page: Int, season: InspectionScoreEngine.Season? = null) {
        val pager = viewPager
        // Covers calls made before onViewCreated or while the fragment is not attached.
        if (pager == null || !isAdded) {
            pendingPage = page
            pendingSeason = season
            return
        }
        applyPageAndSeason(page, season)
    }

    private fun applyPageAndSeason(page: Int, season: InspectionScoreEngine.Season?) {
        val pager = viewPager ?: return
        // Clamping affects only the page shown. The season check uses the unclamped value, so
        // selectPage(3, season) shows the seasonal tab without forwarding the season.
        val clamped = page.coerceIn(0, 1)
        pager.setCurrentItem(clamped, false)
        if (page == 1 && season != null) {
            // Posted so the seasonal fragment can be created and attached after the switch. If it
            // is still absent, firstOrNull yields null and the season is skipped.
            pager.post {
                childFragmentManager.fragments
                    .filterIsInstance<SeasonalCareFragment>()
                    .firstOrNull()
                    ?.selectSeason(season)
            }
        }
    }

    override fun refreshForDemoChange() {
        // Passes the child fragment manager, so both tab pages are included in the refresh.
        if (isAdded) DemoNoticeBanner.refreshFragmentTree(childFragmentManager)
    }
}
