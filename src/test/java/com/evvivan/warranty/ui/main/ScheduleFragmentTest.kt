/*
 * Job 7, the schedule page (care tab, page 0): month grid with event dots, month arrows and day
 * selection; the all / week / month / expired filters; adding a task for the selected day; a task
 * row's action and tap; a warranty row opening the device form.
 */
package com.evvivan.warranty.ui.main

import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.ui.tools.CareKit
import com.evvivan.warranty.ui.tools.SimpleInspectionFormDialog
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Runs at Robolectric's default screen; setUp goes through CareKit.mainOn, which calls freshApp()
 * before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest : CareKit() {
    /**
     * Set in setUp before each test: the activity on the schedule tab, its host fragment, and the
     * ScheduleFragment root that all row and cell lookups start from.
     */
    private lateinit var activity: MainActivity
    private lateinit var host: CareScheduleHostFragment
    private lateinit var root: View
    /**
     * Today's date string from the same engine the screen uses; its first seven characters serve
     * as the year-month prefix.
     */
    private val today = InspectionScoreEngine.formatDate()

    @Before
    fun setUp() {
        activity = mainOn(R.id.tab_care_schedule)
        host = activity.supportFragmentManager.one<CareScheduleHostFragment>()
        root = host.childFragmentManager.one<ScheduleFragment>().requireView()
    }

    /**
     * Schedule rows are direct children of a plain container, so every row is present without
     * scrolling; each row is read by its title.
     */
    private fun titles() = rows(root, R.id.ll_schedule_container).map { tv(it, R.id.tv_schedule_title) }
    /**
     * Returns the first row with exactly that title and throws when none matches.
     */
    private fun row(title: String) = rows(root, R.id.ll_schedule_container).first { tv(it, R.id.tv_schedule_title) == title }
    /**
     * Calendar cells with an empty day number are padding around the month and are left out, so
     * the count equals the number of days in the month.
     */
    private fun cells() = root.findViewById<RecyclerView>(R.id.rv_calendar).children
        .filter { tv(it, R.id.tv_day_number).isNotEmpty() }.toList()
    /**
     * Calendar.MONTH is zero-based, hence the +1.
     */
    private fun monthTitle(c: Calendar) = "${c[Calendar.YEAR]} 年 ${c[Calendar.MONTH] + 1} 月"
    /** Days of the month of [c] that hold a task or a warranty end. */
    private fun eventDays(c: Calendar): Set<Int> {
        // Dates are matched by their yyyy-MM prefix, and the day is read from the last two
        // characters, e.g. 2024-03-05 gives 5.
        val ym = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(c.time)
        return (InspectionRepository.getAll().map { it.dueDate } + DeviceRepository.getAll().map { it.warrantyEndDate() })
            .filter { it.startsWith(ym) }.map { it.takeLast(2).toInt() }.toSet()
    }
    private fun dotDays() = cells().filter { it.findViewById<View>(R.id.v_event_dot).visibility == View.VISIBLE }
        .map { tv(it, R.id.tv_day_number).toInt() }.toSet()
    /**
     * The form sheet opened by the schedule, found in the host's child fragment manager; the cast
     * fails when no form is open.
     */
    private fun form() = host.childFragmentManager.findFragmentByTag("SimpleInspectionFormDialog") as SimpleInspectionFormDialog

    @Test
    fun monthGridArrowsDaySelectionAndAddTaskForThatDay() {
        val now = Calendar.getInstance()
        assertEquals(monthTitle(now), tv(root, R.id.tv_month_title))
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), cells().size)
        // The seeded data has an event today, so today's cell must show a dot.
        assertTrue(now[Calendar.DAY_OF_MONTH] in dotDays())
        assertEquals(eventDays(now), dotDays())

        // Expected title after one tap on the forward arrow: the first day of the next month.
        val next = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        click(root, R.id.iv_month_next); settle(activity)
        assertEquals(monthTitle(next), tv(root, R.id.tv_month_title))
        assertEquals(eventDays(next), dotDays())
        // Two steps back from next month land on the month before the current one; the forward
        // step after that returns to the current month, so the cells below belong to it.
        click(root, R.id.iv_month_prev); click(root, R.id.iv_month_prev); settle(activity)
        assertEquals(monthTitle(next.apply { add(Calendar.MONTH, -2) }), tv(root, R.id.tv_month_title))
        click(root, R.id.iv_month_next); settle(activity)

        // A day other than today that exists in every month, so tapping it really changes the
        // selection.
        val day = if (now[Calendar.DAY_OF_MONTH] == 10) 11 else 10
        click(cells().first { tv(it, R.id.tv_day_number) == "$day" }); settle(activity)
        val picked = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format((now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day) }.time)
        // The section title names the selected date.
        assertEquals("巡检与到期计划（$picked）", tv(root, R.id.tv_schedule_section))

        click(root, R.id.btn_schedule_add)
        val fv = form().requireView()
        // The new task form takes the selected day, not today, as its date, and saving keeps that
        // day as the due date.
        assertEquals(picked, tv(fv, R.id.tv_si_date))
        type(fv, R.id.et_si_title, "检查新风滤网")
        click(fv, R.id.btn_si_save)
        assertEquals(picked, InspectionRepository.getAll().single { it.title == "检查新风滤网" }.dueDate)
        assertTrue("检查新风滤网" in titles())
    }

    @Test
    fun filtersChooseRowsAndSectionTitles() {
        // The default filter lists every task; warranty rows may appear as well, hence
        // containsAll.
        assertTrue(titles().containsAll(InspectionRepository.getAll().map { it.title }))

        click(byText(root, "近 7 天"))
        assertEquals("近 7 天待办", tv(root, R.id.tv_schedule_section))
        // Only the three tasks due within the next seven days appear, in this order, and the count
        // label matches them.
        assertEquals(listOf("清理洗衣机右下角排污口滤网", "清洗客厅空调室内机滤网", "除尘卧室净化器颗粒物传感器"), titles())
        assertEquals("共 3 项", tv(root, R.id.tv_schedule_count))

        click(byText(root, "本月"))
        val ym = today.take(7)
        // Under 本月 the rows are this month's tasks plus one "<device name> 保修到期" row for each
        // device whose warranty ends this month; they are compared as sets because order is not
        // checked here.
        val expected = InspectionRepository.getAll().filter { it.dueDate.startsWith(ym) }.map { it.title } +
            DeviceRepository.getAll().filter { it.warrantyEndDate().startsWith(ym) }.map { "${it.name} 保修到期" }
        assertEquals(expected.toSet(), titles().toSet())

        click(byText(root, "已过期"))
        assertEquals("已过期事项", tv(root, R.id.tv_schedule_section))
        // 已过期 shows the overdue fridge task and then the washer's warranty end.
        assertEquals(listOf("检查冰箱门封条吸附与背部散热", "阳台美的滚筒洗衣机 保修到期"), titles())
        // daysUntilExpiry is negative for a past end date, so its negation is the number of days
        // ago, e.g. −12 gives 12 天前过期; the !! fails if it is null.
        assertEquals("阳台 · ${-DeviceRepository.getAll().single { it.room == "阳台" }.daysUntilExpiry()!!} 天前过期",
            tv(row("阳台美的滚筒洗衣机 保修到期"), R.id.tv_schedule_subtitle))
    }

    @Test
    fun taskRowActionTogglesTapEditsAndWarrantyRowOpensDeviceForm() {
        val title = "检查冰箱门封条吸附与背部散热"
        val id = InspectionRepository.getAll().single { it.title == title }.id
        // An unfinished task past its due date reads 已逾期 next to its device name.
        assertEquals("厨房海尔双门冰箱 · 已逾期", tv(row(title), R.id.tv_schedule_subtitle))
        // The row's action toggles completion both ways, showing its own toast each time and, once
        // the task is done, a changed subtitle.
        click(row(title).findViewById(R.id.iv_schedule_action))
        assertTrue(InspectionRepository.findById(id)!!.completed)
        assertEquals("已完成巡检打卡", ShadowToast.getTextOfLatestToast())
        assertEquals("厨房海尔双门冰箱 · 已完成打卡", tv(row(title), R.id.tv_schedule_subtitle))
        click(row(title).findViewById(R.id.iv_schedule_action))
        assertEquals(false, InspectionRepository.findById(id)!!.completed)
        assertEquals("已重置为待巡检", ShadowToast.getTextOfLatestToast())

        // Tapping the row itself opens the same form prefilled for editing, and saving renames the
        // task in place.
        click(row(title))
        val fv = form().requireView()
        assertEquals(title, tv(fv, R.id.et_si_title))
        type(fv, R.id.et_si_title, "冰箱门封条复查")
        click(fv, R.id.btn_si_save)
        assertEquals("冰箱门封条复查", InspectionRepository.findById(id)!!.title)
        assertTrue("冰箱门封条复查" in titles())

        click(byText(root, "已过期"))
        // A warranty row switches the bottom bar to the service tab; settle lets that switch and
        // the opened sheet run before the checks below.
        click(row("阳台美的滚筒洗衣机 保修到期"))
        settle(activity)
        assertEquals(R.id.tab_service, activity.bottomNav.selectedItemId)
        val service = activity.supportFragmentManager.one<ServiceHubHostFragment>()
        // The device form receives the 阳台 device's id in its deviceId argument.
        assertEquals(DeviceRepository.getAll().single { it.room == "阳台" }.id,
            service.childFragmentManager.findFragmentByTag("SimpleDeviceFormDialog")!!.requireArguments().getString("deviceId"))
    }
}
