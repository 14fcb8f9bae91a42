/*
 * Hosts a two-tab pager that shows PowerCostFragment on page 0 and ConsumableTrackerFragment on
 * page 1, with tab titles taken from string resources. Callers switch tabs through selectPage. If
 * the view exists, it moves the pager at once; otherwise it stores the index for onViewCreated to
 * apply. Demo-change refreshes are forwarded to the child fragments through DemoNoticeBanner.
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
import com.evvivan.warranty.ui.tools.ConsumableTrackerFragment
import com.evvivan.warranty.ui.tools.PowerCostFragment
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable

class PowerConsumableHostFragment : Fragment(), DemoRefreshable {
    // Page requested before the pager existed; applied once the view is created.
    private var pendingPage = -1
    /**
     * Set in onViewCreated and null before it and after onDestroyView; selectPage uses that null
     * to decide whether to defer the request.
     */
    private var viewPager: ViewPager2? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.host_tab_layout)
        val pager = view.findViewById<ViewPager2>(R.id.host_view_pager)
        viewPager = pager
        val titles = listOf(getString(R.string.subtab_power), getString(R.string.subtab_consumable))
        // The adapter is built with this fragment, so page fragments live in childFragmentManager
        // and are created per position only when the pager needs them.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int): Fragment = if (position == 0) PowerCostFragment() else ConsumableTrackerFragment()
        }
        // With only two pages, a limit of 1 keeps both pages laid out whichever one is current.
        pager.offscreenPageLimit = 1
        TabLayoutMediator(tabLayout, pager) { tab, position -> tab.text = titles[position] }.attach()
        // Only a stored 0 or 1 is applied; any other value is discarded and the pager stays on
        // page 0. Resetting to -1 marks nothing as pending.
        if (pendingPage in 0..1) {
            pager.setCurrentItem(pendingPage, false)
            pendingPage = -1
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // A request that arrives while the view is gone is kept for the next onViewCreated.
        viewPager = null
    }

    fun selectPage(index: Int) {
        val pager = viewPager
        if (pager == null || !isAdded) { pendingPage = index; return }
        // The index is clamped, so selectPage(5) shows page 1 and selectPage(-2) shows page 0.
        // Passing false switches without the scroll animation.
        pager.setCurrentItem(index.coerceIn(0, 1), false)
    }

    override fun refreshForDemoChange() {
        if (isAdded) DemoNoticeBanner.refreshFragmentTree(childFragmentManager)
    }
}
