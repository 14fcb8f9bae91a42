/*
 * Test helper for the main screen: taps a bottom-bar item as a user does, lays the screen out at a
 * phone size (pagers and lists bind only when laid out) and runs what is due on the main looper.
 */
package com.evvivan.warranty.ui.main

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.evvivan.warranty.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Shadows.shadowOf

internal object MainScreen {
    fun settle(activity: Activity) {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2400)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tapTab(activity: MainActivity, itemId: Int) {
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        val index = (0 until nav.menu.size()).first { nav.menu.getItem(it).itemId == itemId }
        (nav.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        settle(activity)
    }

    fun visibleTabs(activity: MainActivity): List<Fragment> =
        activity.supportFragmentManager.fragments.filter { it.isVisible }

    fun pagerOf(host: Fragment): ViewPager2 = host.requireView().findViewById(R.id.host_view_pager)
}
