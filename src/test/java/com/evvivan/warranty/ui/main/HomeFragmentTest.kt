/*
 * Job 2 (home dashboard): the health pill follows computeHealthScore and repaints on a change; a
 * today-list check-in completes and syncs the task with an INS receipt toast; the today list fills
 * up with warranty hints, then shows its empty state; the consumable lights count every item and
 * at most four bars show; a season card opens the seasonal page on its season; the quick buttons
 * open the inspection tool, the add-device form, the orders page and the power page.
 */
package com.evvivan.warranty.ui.main

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.engine.InspectionScoreEngine.HealthLevel
import com.evvivan.warranty.data.engine.InspectionScoreEngine.Season
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.tools.SeasonalCareFragment
import com.evvivan.warranty.ui.tools.ToolHostActivity
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshApp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // settle lays out the window and drains the main looper, so the dashboard is bound before
        // any assertion.
        MainScreen.settle(activity)
    }

    /**
     * Recomputes the expected pill from the current repository contents and today's date, so it
     * follows any data the test has changed. A level missing from the map would print null and
     * fail the comparison.
     */
    private fun expectedPill(): String {
        val report = InspectionScoreEngine.computeHealthScore(DeviceRepository.getAll(),
            InspectionRepository.getAll(), ConsumableRepository.getAll(), InspectionScoreEngine.formatDate())
        val level = mapOf(HealthLevel.EXCELLENT to "优秀", HealthLevel.GOOD to "良好",
            HealthLevel.FAIR to "一般", HealthLevel.WARNING to "需处理")[report.level]
        return "全屋健康 ${report.score} 分 · $level"
    }

    private fun pill() = activity.findViewById<TextView>(R.id.tv_home_health_pill).text.toString()

    /**
     * Reads the rows of the today list in order. Task rows and warranty-hint rows share the same
     * title view.
     */
    private fun todayTitles(): List<String> {
        val list = activity.findViewById<LinearLayout>(R.id.ll_today_container)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_today_title).text.toString() }
    }

    /**
     * Settles twice: the first pass runs the click's tab switch, and the second lays out what the
     * new tab brought in and runs what it posted.
     */
    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        MainScreen.settle(activity)
        MainScreen.settle(activity)
    }

    /**
     * single() fails unless exactly one tab fragment is visible.
     */
    private fun visibleTab() = MainScreen.visibleTabs(activity).single()

    @Test
    fun healthPillAndTodayCheckInCompletesAndSyncsTask() {
        assertEquals(expectedPill(), pill())
        // Pending tasks sorted by due date. The first three are what the today list is expected to
        // show.
        val pending = InspectionRepository.getAll().filter { !it.completed }.sortedBy { it.dueDate }
        assertEquals(pending.take(3).map { it.title }, todayTitles())

        val task = pending.first()
        val pillBefore = pill()
        // Checks in the first row, which is the task due soonest.
        activity.findViewById<LinearLayout>(R.id.ll_today_container).getChildAt(0)
            .findViewById<View>(R.id.btn_today_checkin).performClick()
        // idleFor advances the looper clock by 600 ms, so delayed work posted by the check-in also
        // runs; a plain idle would leave it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        val done = InspectionRepository.findById(task.id)!!
        assertTrue(done.completed)
        assertEquals("SYNCED", done.syncState)
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // The receipt id must be "INS-", today's date as yyyyMMdd, a hyphen, then exactly four
        // digits.
        assertTrue(done.syncReceiptId, Regex("INS-$date-\\d{4}").matches(done.syncReceiptId))
        assertEquals(activity.getString(R.string.inspection_sync_synced_fmt, done.syncReceiptId),
            ShadowToast.getTextOfLatestToast())
        // The dashboard repaints: the task leaves today's list and the pill is recomputed.
        assertEquals(pending.drop(1).take(3).map { it.title }, todayTitles())
        // This relies on the seed data, in which completing that task changes the score.
        assertNotEquals(pillBefore, pill())
        assertEquals(expectedPill(), pill())
    }

    @Test
    fun todayListFillsWithWarrantyHintsThenShowsEmptyAndConsumableLightsCountAll() {
        val consumables = ConsumableRepository.getAll()
        // matchEntire needs the whole summary to fit the pattern; any extra text gives null, and
        // the !! fails the test.
        val lights = Regex("红灯 (\\d+) · 黄灯 (\\d+) · 绿灯 (\\d+)").matchEntire(
            activity.findViewById<TextView>(R.id.tv_home_consumable_lights_summary).text)!!
        // The red, yellow and green counts must add up to the number of consumables, so each item
        // is counted exactly once.
        assertEquals(consumables.size, lights.groupValues.drop(1).sumOf { it.toInt() })
        // Bars are capped at four, or fewer when there are fewer consumables.
        assertEquals(minOf(4, consumables.size), activity.findViewById<LinearLayout>(R.id.ll_home_consumable_bars).childCount)

        // Keeps only the pending task due soonest and deletes every other task, leaving one task
        // row.
        val keep = InspectionRepository.getAll().filter { !it.completed }.minByOrNull { it.dueDate }!!
        InspectionRepository.deleteByIds(InspectionRepository.getAll().map { it.id }.toSet() - keep.id)
        // The expected hints are devices with a purchase date and a positive warranty length,
        // soonest warranty end first. Two of them fill the list up to three rows.
        val hints = DeviceRepository.getAll().filter { it.purchaseDate.isNotBlank() && it.warrantyMonths > 0 }
            .sortedBy { it.warrantyEndDate() }.take(2).map { "${it.name} 保修节点" }
        assertEquals(listOf(keep.title) + hints, todayTitles())
        val rows = activity.findViewById<LinearLayout>(R.id.ll_today_container)
        // Only the task row has a check-in button; the two hint rows hide it.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            (0 until 3).map { rows.getChildAt(it).findViewById<View>(R.id.btn_today_checkin).visibility })

        // There is no settle between the clears and the checks, so these pass only if the home
        // screen updates straight away on the repository changes.
        InspectionRepository.clearAll()
        DeviceRepository.clearAll()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_today_empty).visibility)
        assertEquals(View.GONE, rows.visibility)
    }

    @Test
    fun seasonCardOpensSeasonalPageOnItsSeason() {
        val cards = mapOf(Season.SPRING to R.id.card_season_spring, Season.SUMMER to R.id.card_season_summer,
            Season.AUTUMN to R.id.card_season_autumn, Season.WINTER to R.id.card_season_winter)
        // Picks a season other than the current one, so the page must open on the tapped card's
        // season rather than today's.
        val season = Season.values().first { it != InspectionScoreEngine.currentSeason() }
        tap(cards.getValue(season))

        val host = visibleTab() as CareScheduleHostFragment
        // Item 1 of the care-schedule pager is the seasonal page.
        assertEquals(1, MainScreen.pagerOf(host).currentItem)
        val seasonal = host.childFragmentManager.fragments.filterIsInstance<SeasonalCareFragment>().single()
        assertEquals("${season.label}：${season.focusDesc}",
            seasonal.requireView().findViewById<TextView>(R.id.tv_season_focus).text.toString())
    }

    @Test
    fun quickButtonsOpenInspectionToolAddDeviceOrdersAndPower() {
        tap(R.id.btn_home_start_inspection)
        // The inspection button starts a separate activity instead of switching tabs.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ToolHostActivity::class.java.name, started.component?.className)
        // The tool type travels in the "extra_tool_type" extra.
        assertEquals(ToolHostActivity.TOOL_INSPECTION, started.getStringExtra("extra_tool_type"))

        tap(R.id.btn_home_quick_add_device)
        val service = visibleTab() as ServiceHubHostFragment
        assertEquals(0, MainScreen.pagerOf(service).currentItem)
        // The add-device form is looked up by its tag in the service host's child fragment
        // manager.
        assertNotNull(service.childFragmentManager.findFragmentByTag("SimpleDeviceFormDialog") as? SimpleDeviceFormDialog)

        // The quick buttons live on the home tab, so the test returns there before each one.
        MainScreen.tapTab(activity, R.id.tab_home)
        tap(R.id.btn_home_quick_orders)
        // The same host instance is shown again, with its pager moved to item 1, the orders page.
        assertEquals(service, visibleTab())
        assertEquals(1, MainScreen.pagerOf(service).currentItem)

        MainScreen.tapTab(activity, R.id.tab_home)
        tap(R.id.btn_home_quick_power)
        val power = visibleTab() as PowerConsumableHostFragment
        assertEquals(0, MainScreen.pagerOf(power).currentItem)
    }
}
