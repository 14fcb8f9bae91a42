/*
 * Job 1 (start): MainActivity opens on the home tab; the bottom bar's four items each show their
 * tab's fragment alone, also after the activity is recreated. A tab page's content is its own
 * layout, a scroll root with or without the promo card above it, or a plain root holding the card.
 */
package com.evvivan.warranty.ui.main

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.evvivan.warranty.R
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.widget.TabUi
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun opensOnHomeAndBottomBarSwitchesEachTab() {
        // The controller is kept so the activity can be recreated later in the test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        MainScreen.settle(activity)
        assertEquals(listOf(HomeFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
        // The pill's prefix shows that the home tab has bound its data.
        assertTrue(activity.findViewById<TextView>(R.id.tv_home_health_pill).text.startsWith("全屋健康 "))

        // The list ends on home, so the loop also checks returning to the first tab.
        val tabs = listOf(
            R.id.tab_care_schedule to CareScheduleHostFragment::class.java,
            R.id.tab_power_consumables to PowerConsumableHostFragment::class.java,
            R.id.tab_service to ServiceHubHostFragment::class.java,
            R.id.tab_home to HomeFragment::class.java
        )
        for ((itemId, fragmentClass) in tabs) {
            MainScreen.tapTab(activity, itemId)
            assertEquals(listOf(fragmentClass), MainScreen.visibleTabs(activity).map { it.javaClass })
            // The bottom bar's selected item follows each tap.
            assertEquals(itemId, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        }
        // Each tab is created once and reused afterwards.
        assertEquals(4, activity.supportFragmentManager.fragments.size)

        // Service is selected before recreating, so restoring a tab other than the default home is
        // tested.
        MainScreen.tapTab(activity, R.id.tab_service)
        // recreate goes through saving and restoring instance state; the service tab must come
        // back visible instead of home.
        activity = controller.recreate().get()
        MainScreen.settle(activity)
        assertEquals(listOf(ServiceHubHostFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
        MainScreen.tapTab(activity, R.id.tab_home)
        // After recreation, switching still leaves exactly one visible tab, so the restored
        // fragments are not shown alongside new ones.
        assertEquals(listOf(HomeFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
    }

    @Test
    fun tabContentIsTheTabsOwnLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MainScreen.settle(activity)
        // The home tab's content is a NestedScrollView.
        assertTrue(TabUi.tabContent(MainScreen.visibleTabs(activity).single().requireView()) is NestedScrollView)
        // inflateWithBackground with no parent, for a layout with no promo card.
        val bare = TabUi.inflateWithBackground(LayoutInflater.from(activity), null, R.layout.fragment_schedule, R.drawable.bg_tab_schedule)
        assertTrue(TabUi.tabContent(bare) is NestedScrollView)
        val orders = ServiceHubScreen(1).page<OrderCenterFragment>().requireView()
        // On the orders page, tabContent is the plain root that directly holds the promo card.
        assertEquals(orders.findViewById<View>(R.id.demo_notice_banner).parent, TabUi.tabContent(orders))
    }
}
