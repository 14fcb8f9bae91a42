/*
 * Job 8, seasonal care (care tab, page 1): season chips, the checklist with matched devices, and
 * generating tasks from the ticked items (none ticked: a hint; pending titles skipped). Also the
 * way the home season cards reach it: MainActivity.openCareSchedule(1, season).
 */
package com.evvivan.warranty.ui.tools

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine.Season
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.ui.main.CareScheduleHostFragment
import com.evvivan.warranty.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Checks the seasonal care page, the second page of the care schedule host, which turns ticked
 * checklist items into pending inspection tasks. One test reaches the page through the bottom
 * navigation and the host's tab. It then checks the chips, the summer checklist and repeated
 * generation against InspectionRepository. The other test reaches the page through
 * MainActivity.openCareSchedule and checks the hint shown when nothing is ticked.
 */
@RunWith(RobolectricTestRunner::class)
class SeasonalCareFragmentTest : CareKit() {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = mainOn(R.id.tab_home)
    }

    private fun host() = activity.supportFragmentManager.one<CareScheduleHostFragment>()
    private fun page() = host().childFragmentManager.one<SeasonalCareFragment>().requireView()
    private fun checklist() = rows(page(), R.id.ll_seasonal_list)
    private fun generate() = click(page(), R.id.btn_seasonal_generate)
    private fun deviceId(room: String) = DeviceRepository.getAll().single { it.room == room }.id

    @Test
    fun seasonChipsChecklistAndGenerateSkippingPendingTitles() {
        activity.bottomNav.selectedItemId = R.id.tab_care_schedule
        settle(activity)
        // Tab index 1 is the seasonal page; each step is settled so that the child fragment exists
        // before it is read.
        host().requireView().findViewById<TabLayout>(R.id.host_tab_layout).getTabAt(1)!!.select()
        settle(activity)
        val chips = rows(page(), R.id.ll_season_chips)
        // There is one chip per Season value, in declaration order.
        assertEquals(Season.values().map { it.label }, chips.map { (it as TextView).text.toString() })

        click(byText(page(), "夏季空调"))
        assertEquals("夏季空调：${Season.SUMMER.focusDesc}", tv(page(), R.id.tv_season_focus))
        // Rows matched to a device come before generic recommendations, and every row starts
        // ticked.
        assertEquals(listOf("匹配设备：客厅格力变频空调", "匹配设备：厨房海尔双门冰箱", "通用推荐 · 清洁保养", "通用推荐 · 周期巡检"),
            checklist().map { tv(it, R.id.tv_seasonal_match) })
        assertTrue(checklist().all { it.findViewById<CheckBox>(R.id.cb_seasonal_item).isChecked })

        val before = InspectionRepository.getAll().size
        // Clicking a row toggles its checkbox, so the first row is left out.
        click(checklist()[0])
        generate()
        assertEquals("已生成 3 项巡检待办", ShadowToast.getTextOfLatestToast())
        // New tasks go to the front of the list, so the three newest are the ones generated.
        val added = InspectionRepository.getAll().take(3)
        assertEquals(checklist().drop(1).map { tv(it, R.id.tv_seasonal_title) }, added.map { it.title })
        // A device-matched row links its device, while generic rows leave deviceId blank.
        assertEquals(listOf(deviceId("厨房"), "", ""), added.map { it.deviceId })
        assertTrue(added.all { !it.completed && it.note.startsWith("夏季空调 · ") })

        click(checklist()[0])
        generate()
        // Only the re-ticked first row is new; the other three titles are already pending, so they
        // are skipped.
        assertEquals("已生成 1 项巡检待办", ShadowToast.getTextOfLatestToast())
        assertEquals(deviceId("客厅"), InspectionRepository.getAll()[0].deviceId)
        generate()
        // When every ticked title is already pending, nothing is added.
        assertEquals("所选维保项目已在待巡检列表中", ShadowToast.getTextOfLatestToast())
        assertEquals(before + 4, InspectionRepository.getAll().size)

        InspectionRepository.toggleCompleted(InspectionRepository.getAll()[0].id)
        generate()
        // Completing the newest task, the living-room one, frees its title, so generating creates
        // it again.
        assertEquals("已生成 1 项巡检待办", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun seasonFromHomeCardAndNothingTickedGivesHint() {
        // openCareSchedule moves the host's pager to page 1 and selects the given season on it.
        activity.openCareSchedule(1, Season.AUTUMN)
        settle(activity)
        assertEquals(1, host().requireView().findViewById<ViewPager2>(R.id.host_view_pager).currentItem)
        assertEquals("秋季地暖：${Season.AUTUMN.focusDesc}", tv(page(), R.id.tv_season_focus))
        assertEquals("秋季地暖管道排空排气与分水器巡检", tv(checklist()[0], R.id.tv_seasonal_title))

        val before = InspectionRepository.getAll()
        // Unticks every row.
        checklist().forEach { click(it.findViewById<View>(R.id.cb_seasonal_item)) }
        generate()
        assertEquals("请先勾选要生成的维保项目", ShadowToast.getTextOfLatestToast())
        // The hint leaves the repository exactly as it was.
        assertEquals(before, InspectionRepository.getAll())
    }
}
