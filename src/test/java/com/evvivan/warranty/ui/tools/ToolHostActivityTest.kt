/*
 * Job 12 (tool pages): MainActivity.openTool opens each tool type with its title and fragment (an
 * unknown type falls back to the inspection tool); the toolbar's navigation button closes the page.
 */
package com.evvivan.warranty.ui.tools

import android.content.Intent
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.evvivan.warranty.R
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks that MainActivity.openTool starts ToolHostActivity with the right toolbar title and
 * fragment for each tool type. It also checks that an unknown type gets the inspection tool. For
 * each type, the test builds a fresh host activity from the intent that main recorded, so one
 * MainActivity serves the whole loop. The test then presses the toolbar's navigation button and
 * expects the host to finish.
 */
@RunWith(RobolectricTestRunner::class)
class ToolHostActivityTest {

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun opensEachToolWithItsTitleAndBackCloses() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The last entry checks the fallback: a type string that is not known opens the inspection
        // title and fragment.
        val tools = listOf(
            Triple(ToolHostActivity.TOOL_INSPECTION, R.string.tool_inspection_title, InspectionCenterFragment::class.java),
            Triple(ToolHostActivity.TOOL_SEASONAL, R.string.tool_seasonal_title, SeasonalCareFragment::class.java),
            Triple(ToolHostActivity.TOOL_POWER, R.string.tool_power_title, PowerCostFragment::class.java),
            Triple(ToolHostActivity.TOOL_CONSUMABLE, R.string.tool_consumable_title, ConsumableTrackerFragment::class.java),
            Triple("unknown", R.string.tool_inspection_title, InspectionCenterFragment::class.java)
        )
        for ((type, titleRes, fragmentClass) in tools) {
            main.openTool(type)
            val intent: Intent = shadowOf(main).nextStartedActivity
            val activity = Robolectric.buildActivity(ToolHostActivity::class.java, intent).setup().get()
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            assertEquals(main.getString(titleRes), toolbar.title)
            // The fragment is looked up in the sub-page container, and its exact class must match;
            // a subclass would fail.
            assertEquals(fragmentClass, activity.supportFragmentManager
                .findFragmentById(R.id.subpage_fragment_container)?.javaClass)

            assertFalse(activity.isFinishing)
            // The navigation button is the toolbar's only ImageButton child, and single() fails if
            // there is none or more than one.
            toolbar.children.filterIsInstance<ImageButton>().single().performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
