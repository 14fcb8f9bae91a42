/*
 * Job 1 (start): MainActivity opens on the home tab; the bottom bar's four items each show their
 * tab's fragment alone, also after the activity is recreated.
 */
package com.evvivan.warranty.ui.main

import android.widget.TextView
import com.evvivan.warranty.R
import com.evvivan.warranty.freshApp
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
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        MainScreen.settle(activity)
        assertEquals(listOf(HomeFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
        assertTrue(activity.findViewById<TextView>(R.id.tv_home_health_pill).text.startsWith("全屋健康 "))

        val tabs = listOf(
            R.id.tab_care_schedule to CareScheduleHostFragment::class.java,
            R.id.tab_power_consumables to PowerConsumableHostFragment::class.java,
            R.id.tab_service to ServiceHubHostFragment::class.java,
            R.id.tab_home to HomeFragment::class.java
        )
        for ((itemId, fragmentClass) in tabs) {
            MainScreen.tapTab(activity, itemId)
            assertEquals(listOf(fragmentClass), MainScreen.visibleTabs(activity).map { it.javaClass })
            assertEquals(itemId, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        }
        // Each tab is created once and reused afterwards.
        assertEquals(4, activity.supportFragmentManager.fragments.size)

        MainScreen.tapTab(activity, R.id.tab_service)
        activity = controller.recreate().get()
        MainScreen.settle(activity)
        assertEquals(listOf(ServiceHubHostFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
        MainScreen.tapTab(activity, R.id.tab_home)
        assertEquals(listOf(HomeFragment::class.java), MainScreen.visibleTabs(activity).map { it.javaClass })
    }
}
