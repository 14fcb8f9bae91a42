/*
 * Hosts a four-tab pager of devices, orders, brand support and settings pages, created on demand
 * by a FragmentStateAdapter tied to this fragment. selectPage switches tabs immediately, or keeps
 * the index until onViewCreated while the pager is not yet built. The open and edit methods first
 * select the right page. They then post a lookup of that page's fragment in childFragmentManager
 * and ask it to show its form. Demo-change refreshes are forwarded to the child tree through
 * DemoNoticeBanner.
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
import com.evvivan.warranty.ui.contact.BrandSupportFragment
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable

class ServiceHubHostFragment : Fragment(), DemoRefreshable {
    // Page requested before the pager existed; applied once the view is created.
    private var pendingPage = -1
    private var viewPager: ViewPager2? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.host_tab_layout)
        val pager = view.findViewById<ViewPager2>(R.id.host_view_pager)
        viewPager = pager
        val titles = listOf(
            getString(R.string.subtab_devices),
            getString(R.string.subtab_orders),
            getString(R.string.subtab_brands),
            getString(R.string.subtab_settings)
        )
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 4
            // Any position other than 0, 1 or 2 falls through to MoreFragment; getItemCount limits
            // positions to at most 3.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> ListFragment()
                1 -> OrderCenterFragment()
                2 -> BrandSupportFragment()
                else -> MoreFragment()
            }
        }
        pager.offscreenPageLimit = 1
        TabLayoutMediator(tabLayout, pager) { tab, position -> tab.text = titles[position] }.attach()
        // A stored index outside 0..3 is dropped rather than clamped; -1 means no page is pending.
        if (pendingPage in 0..3) { pager.setCurrentItem(pendingPage, false); pendingPage = -1 }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A request that arrives while the view is gone is kept for the next onViewCreated.
        viewPager = null
    }

    fun selectPage(index: Int) {
        val pager = viewPager
        if (pager == null || !isAdded) { pendingPage = index; return }
        // The index is clamped, so 7 becomes 3 and -1 becomes 0.
        pager.setCurrentItem(index.coerceIn(0, 3), false)
    }

    fun openAddDevice() {
        selectPage(0)
        // Posted so the page fragment is attached before it is looked up.
        viewPager?.post {
            // If no ListFragment has been created yet, firstOrNull yields null and no form opens.
            // Before the view exists, viewPager is null, so only the page request is kept and the
            // lookup never runs.
            val deviceList = childFragmentManager.fragments.filterIsInstance<ListFragment>().firstOrNull()
            deviceList?.openAddForm()
        }
    }

    fun editDevice(deviceId: String) {
        selectPage(0)
        viewPager?.post {
            val deviceList = childFragmentManager.fragments.filterIsInstance<ListFragment>().firstOrNull() ?: return@post
            // A page fragment's parentFragmentManager is this host's childFragmentManager, so the
            // host's manager owns the dialog under this tag.
            SimpleDeviceFormDialog.newInstance(deviceId).show(deviceList.parentFragmentManager, "SimpleDeviceFormDialog")
        }
    }

    fun openAddOrder() {
        selectPage(1)
        viewPager?.post {
            // This is the same deferred lookup as openAddDevice, aimed at the orders page; it does
            // nothing if that page has not been created yet.
            val orderList = childFragmentManager.fragments.filterIsInstance<OrderCenterFragment>().firstOrNull()
            orderList?.openAddForm()
        }
    }

    /**
     * Skipped while the fragment is detached, since childFragmentManager is only usable while this
     * fragment is added.
     */
    override fun refreshForDemoChange() {
        if (isAdded) DemoNoticeBanner.refreshFragmentTree(childFragmentManager)
    }
}
