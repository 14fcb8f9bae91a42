/*
 * Shows a month grid and a list of inspection tasks and warranty end dates, both read from
 * DeviceRepository and InspectionRepository. Two Calendar fields drive it: cal is the month shown
 * and selectedDay is the chosen date. rebuildCalendar turns them and the repository dates into
 * DayCell entries for DayAdapter, and refresh redraws the list under the current filter.
 * Repository observers, day taps and refreshForDemoChange run both steps. The month arrows only
 * rebuild the grid, and the filter chips only redraw the list. All dates travel as yyyy-MM-dd
 * strings and are parsed with one shared formatter.
 */
package com.evvivan.warranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.WarrantyStatus
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.ui.tools.SimpleInspectionFormDialog
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import com.evvivan.warranty.ui.widget.TabUi

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 行程页：月历 + 真实巡检/到期提醒（来自设备与巡检任务仓库）
 */
class ScheduleFragment : Fragment(), DemoRefreshable {

    private lateinit var tvMonthTitle: TextView
    /**
     * Nullable, unlike the other views, so refresh reaches it with a safe call.
     */
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var rvCalendar: RecyclerView
    private lateinit var llScheduleContainer: LinearLayout
    private lateinit var llScheduleEmpty: View
    private lateinit var tvScheduleSection: TextView
    private lateinit var tvScheduleCount: TextView

    /**
     * Kept in a field so the very same lambda instance is passed to observe and unobserve. The
     * view check drops callbacks that arrive when no view exists.
     */
    private val refreshListener: () -> Unit = {
        if (view != null) {
            rebuildCalendar()
            refresh()
        }
    }

    /**
     * Only YEAR and MONTH of this value are read; both the grid and extractDayInCurrentMonth
     * compare against them.
     */
    private val cal: Calendar = Calendar.getInstance()
    /**
     * May lie outside the month in cal; then no cell is highlighted, but the list still uses it as
     * its reference date.
     */
    private var selectedDay: Calendar = Calendar.getInstance()

    /**
     * Shared by every parse and format here. The schedule list and the event dots both depend on
     * dates matching this pattern.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // 日历日格数据
    private data class DayCell(
        val day: Int,       // 0 = padding
        val display: Int,   // 0 = not shown
        val isToday: Boolean,
        val isSelected: Boolean,
        val hasEvent: Boolean
    )

    /**
     * Replaced wholesale on each rebuild and read by position from DayAdapter. Its size is always
     * a multiple of 7.
     */
    private var calendarDays: MutableList<DayCell> = mutableListOf()
    /**
     * Holds one of the FILTER_ constants. It is not written to the saved state bundle, so it
     * resets with a new fragment instance.
     */
    private var filterType: Int = FILTER_ALL

    /**
     * dateStr is the sort key. Zero-padded yyyy-MM-dd strings sort in date order as plain text.
     */
    private sealed class ScheduleRow(val dateStr: String) {
        class TaskRow(val task: InspectionTask) : ScheduleRow(task.dueDate)
        class WarrantyRow(val device: Device, val endDate: String) : ScheduleRow(endDate)
    }

    /**
     * The layout must contain every id looked up in onViewCreated; the lateinit views fail on
     * first use otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TabUi.inflateWithBackground(inflater, container, R.layout.fragment_schedule, R.drawable.bg_tab_schedule)

    /**
     * Binds the views first, then builds the grid, then registers observers. This way, any
     * callback finds the views already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabUi.bindMainTab(view, R.drawable.img_tab_promo_schedule, R.string.tab_promo_schedule_title, R.string.tab_promo_schedule_subtitle)

        tvMonthTitle = view.findViewById(R.id.tv_month_title)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        rvCalendar = view.findViewById(R.id.rv_calendar)
        llScheduleContainer = view.findViewById(R.id.ll_schedule_container)
        llScheduleEmpty = view.findViewById(R.id.ll_schedule_empty)
        tvScheduleSection = view.findViewById(R.id.tv_schedule_section)
        tvScheduleCount = view.findViewById(R.id.tv_schedule_count)

        // Only the grid changes; the list depends on selectedDay and filterType, not on cal.
        view.findViewById<View>(R.id.iv_month_prev)?.setOnClickListener {
            cal.add(Calendar.MONTH, -1); rebuildCalendar()
        }
        view.findViewById<View>(R.id.iv_month_next)?.setOnClickListener {
            cal.add(Calendar.MONTH, 1); rebuildCalendar()
        }
        // The dialog is prefilled with the selected day in dateFmt form, not with today.
        view.findViewById<View>(R.id.btn_schedule_add)?.setOnClickListener {
            val date = dateFmt.format(selectedDay.time)
            SimpleInspectionFormDialog.newInstance(initialDate = date)
                .show(parentFragmentManager, "SimpleInspectionFormDialog")
        }

        // Seven columns match the Sunday-first week that rebuildCalendar pads to.
        rvCalendar.layoutManager = GridLayoutManager(requireContext(), 7)
        renderFilterChips(view)
        rebuildCalendar()

        DeviceRepository.observe(refreshListener)
        InspectionRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        refresh()
    }

    /**
     * Removes the listeners before the view goes away, so repository changes stop reaching this
     * fragment.
     */
    override fun onDestroyView() {
        DeviceRepository.unobserve(refreshListener)
        InspectionRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    /**
     * Does the same work as refreshListener, for callers that reach this fragment through
     * DemoRefreshable.
     */
    override fun refreshForDemoChange() {
        if (view != null) {
            rebuildCalendar()
            refresh()
        }
    }

    /**
     * Rebuilds all four chips on every call, so the highlight follows filterType. Padding and
     * margin values are raw pixels.
     */
    private fun renderFilterChips(root: View) {
        val chips = root.findViewById<LinearLayout>(R.id.ll_filter_chips)
        chips.removeAllViews()
        listOf(
            FILTER_ALL to getString(R.string.schedule_filter_all),
            FILTER_WEEK to getString(R.string.schedule_filter_week),
            FILTER_MONTH to getString(R.string.schedule_filter_month),
            FILTER_EXPIRED to getString(R.string.schedule_filter_expired)
        ).forEach { (type, label) ->
            val chip = TextView(requireContext()).apply {
                text = label
                textSize = 12f
                setPadding(36, 14, 36, 14)
                setBackgroundResource(
                    if (filterType == type) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal
                )
                setTextColor(
                    requireContext().getColor(
                        if (filterType == type) R.color.primary else R.color.text_secondary
                    )
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 16 }
                // Order matters: filterType changes first, so both the chip redraw and the list
                // read the new value. The grid is left as is.
                setOnClickListener {
                    filterType = type
                    renderFilterChips(root)
                    refresh()
                }
            }
            chips.addView(chip)
        }
    }

    // ── 月历 ──────────────────────────────────────────────────

    private fun rebuildCalendar() {
        // Calendar.MONTH is zero-based, hence the +1 for display.
        tvMonthTitle.text = getString(
            R.string.schedule_month_format,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1
        )

        // Works on a copy, so setting the day to 1 leaves cal untouched.
        val first = Calendar.getInstance().apply {
            time = cal.time
            set(Calendar.DAY_OF_MONTH, 1)
        }
        val daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        // DAY_OF_WEEK runs from Sunday=1, so this is the count of leading blanks. A month starting
        // on Wednesday (4) gets 3.
        val firstDow = first.get(Calendar.DAY_OF_WEEK) - 1  // 0=日, 1=一 …

        // 收集有事件的日期（保修到期 + 巡检）
        val eventDays = mutableSetOf<Int>()
        // A device has an end date only with a purchase date and a positive warrantyMonths; the
        // list applies the same test.
        DeviceRepository.getAll().forEach { d ->
            if (d.purchaseDate.isNotBlank() && d.warrantyMonths > 0) {
                val end = d.warrantyEndDate()
                val day = extractDayInCurrentMonth(end)
                if (day != null) eventDays.add(day)
            }
        }
        // Dots mark every task in the month, whether or not it is completed, and ignore the active
        // filter.
        InspectionRepository.getAll().forEach { t ->
            val day = extractDayInCurrentMonth(t.dueDate)
            if (day != null) eventDays.add(day)
        }

        val today = Calendar.getInstance()
        val selYear = selectedDay.get(Calendar.YEAR)
        val selMonth = selectedDay.get(Calendar.MONTH)
        val selDay = selectedDay.get(Calendar.DAY_OF_MONTH)

        calendarDays = mutableListOf()
        // Leading blanks have day 0, which DayHolder draws empty and without a click handler.
        repeat(firstDow) { calendarDays.add(DayCell(0, 0, false, false, false)) }
        for (d in 1..daysInMonth) {
            val isToday = today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == d
            val isSel = selYear == cal.get(Calendar.YEAR) &&
                    selMonth == cal.get(Calendar.MONTH) &&
                    selDay == d
            calendarDays.add(DayCell(d, d, isToday, isSel, eventDays.contains(d)))
        }
        // Trailing blanks complete the last week. A 31-day month starting Saturday has 6+31=37
        // cells and is padded to 42.
        while (calendarDays.size % 7 != 0) calendarDays.add(DayCell(0, 0, false, false, false))

        // A fresh adapter on each rebuild makes the grid read the new calendarDays in full.
        rvCalendar.adapter = DayAdapter()
    }

    /**
     * Returns the day-of-month only when the date falls in cal's year and month. Blank or
     * unparsable input gives null.
     */
    private fun extractDayInCurrentMonth(dateStr: String): Int? {
        if (dateStr.isBlank()) return null
        return try {
            val d = dateFmt.parse(dateStr) ?: return null
            val c = Calendar.getInstance().apply { time = d }
            if (c.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                c.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
            ) c.get(Calendar.DAY_OF_MONTH) else null
        } catch (_: Exception) { null }
    }

    /**
     * Skips the work when the view is gone, since the list and banner belong to it.
     */
    private fun refresh() {
        val root = view ?: return
        demoBanner?.refreshVisibility()
        renderScheduleList(root)
    }

    // ── 行程列表 ──────────────────────────────────────────────

    private fun renderScheduleList(root: View) {
        // The list is rebuilt from scratch on every call, so old rows never linger.
        llScheduleContainer.removeAllViews()
        // Parsed later by daysBetween with dateFmt; if it does not match that pattern, the week
        // filter includes nothing.
        val todayStr = InspectionScoreEngine.formatDate()
        val selectedDateStr = dateFmt.format(selectedDay.time)
        val today = Calendar.getInstance()
        val rows = mutableListOf<ScheduleRow>()

        InspectionRepository.getAll().forEach { task ->
            val include = when (filterType) {
                FILTER_ALL -> {
                    // Tasks within 15 days before to 30 days after the selected day are included.
                    // An unparsable due date gives null, which counts as outside the range. A task
                    // due 12 days before the selected day gives −12 and is shown.
                    val dayOffset = daysBetween(selectedDateStr, task.dueDate)
                    task.dueDate == selectedDateStr || (dayOffset in -15..30)
                }
                FILTER_WEEK -> {
                    // Counts from today, not the selected day. The range 0..7 covers eight days,
                    // today included.
                    val d = daysBetween(todayStr, task.dueDate)
                    d in 0..7
                }
                FILTER_MONTH -> {
                    // Compares with today's month, not the month shown in the grid.
                    val date = try { dateFmt.parse(task.dueDate) } catch (_: Exception) { null }
                    date != null && Calendar.getInstance().apply { time = date }.let {
                        it.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        it.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    }
                }
                FILTER_EXPIRED -> task.isOverdue(todayStr)
                else -> true
            }
            if (include) rows.add(ScheduleRow.TaskRow(task))
        }

        // Uses the same end-date test as the grid, so a row exists only where a dot could.
        val warrantyDevices = DeviceRepository.getAll().filter {
            it.purchaseDate.isNotBlank() && it.warrantyMonths > 0
        }
        warrantyDevices.forEach { d ->
            val end = d.warrantyEndDate()
            val include = when (filterType) {
                FILTER_ALL -> {
                    val n = daysBetween(selectedDateStr, end)
                    // Warranty ends use a wider range than tasks: 30 days before to 60 days after
                    // the selected day.
                    n != null && n in -30..60
                }
                FILTER_WEEK -> {
                    val n = daysBetween(todayStr, end)
                    n != null && n in 0..7
                }
                FILTER_MONTH -> {
                    val date = try { dateFmt.parse(end) } catch (_: Exception) { null }
                    date != null && Calendar.getInstance().apply { time = date }.let {
                        it.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        it.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    }
                }
                // For warranties, expiry comes from warrantyStatus, not from a date range.
                FILTER_EXPIRED -> d.warrantyStatus() == WarrantyStatus.EXPIRED
                else -> true
            }
            if (include) rows.add(ScheduleRow.WarrantyRow(d, end))
        }

        // Expired rows show the most recent first; all other filters show the earliest first.
        val sorted = if (filterType == FILTER_EXPIRED) {
            rows.sortedByDescending { it.dateStr }
        } else {
            rows.sortedBy { it.dateStr }
        }

        // With no rows, the header and count are hidden and only the empty placeholder shows.
        if (sorted.isEmpty()) {
            llScheduleEmpty.visibility = View.VISIBLE
            tvScheduleCount.visibility = View.GONE
            tvScheduleSection.visibility = View.GONE
            return
        }

        llScheduleEmpty.visibility = View.GONE
        tvScheduleCount.visibility = View.VISIBLE
        tvScheduleSection.visibility = View.VISIBLE
        // Only the all and month filters name the selected date in the title.
        tvScheduleSection.text = when (filterType) {
            FILTER_WEEK -> getString(R.string.schedule_section_upcoming)
            FILTER_EXPIRED -> getString(R.string.schedule_section_expired)
            else -> "巡检与到期计划（$selectedDateStr）"
        }
        tvScheduleCount.text = getString(R.string.schedule_section_count_fmt, sorted.size)

        sorted.forEach { row ->
            val item = LayoutInflater.from(root.context).inflate(
                R.layout.widget_schedule_item, llScheduleContainer, false
            )
            // A row whose date fails to parse still shows, with fixed month and day placeholder
            // text.
            val date = try { dateFmt.parse(row.dateStr) } catch (_: Exception) { null }
            val monthStr = if (date != null) SimpleDateFormat("M月", Locale.getDefault()).format(date) else "今日"
            val dayStr = if (date != null) SimpleDateFormat("d", Locale.getDefault()).format(date) else "—"
            item.findViewById<TextView>(R.id.tv_schedule_month)?.text = monthStr
            item.findViewById<TextView>(R.id.tv_schedule_day)?.text = dayStr

            val actionBtn = item.findViewById<ImageView>(R.id.iv_schedule_action)
            when (row) {
                is ScheduleRow.TaskRow -> {
                    val task = row.task
                    // A blank deviceId and an id missing from DeviceRepository both fall back to
                    // the same label.
                    val deviceName = if (task.deviceId.isBlank()) {
                        getString(R.string.inspection_form_device_none)
                    } else {
                        DeviceRepository.findById(task.deviceId)?.name
                            ?: getString(R.string.inspection_form_device_none)
                    }
                    // Completion is checked first, so a completed task never shows as overdue.
                    val statusLabel = when {
                        task.completed -> "已完成打卡"
                        task.isOverdue(todayStr) -> "已逾期"
                        else -> "待巡检"
                    }
                    item.findViewById<TextView>(R.id.tv_schedule_title)?.text = task.title
                    item.findViewById<View>(R.id.tv_schedule_demo_badge)?.visibility =
                        if (DemoSeedInitializer.isDemoRecord(task.id)) View.VISIBLE else View.GONE
                    item.findViewById<TextView>(R.id.tv_schedule_subtitle)?.text = "$deviceName · $statusLabel"
                    item.findViewById<TextView>(R.id.tv_schedule_type)?.text = task.category
                    actionBtn?.visibility = View.VISIBLE
                    // The icon is dimmed for open tasks and full for completed ones.
                    actionBtn?.alpha = if (task.completed) 1f else 0.45f
                    actionBtn?.setOnClickListener {
                        // The toast appears only when toggleCompleted returns a task, and it shows
                        // the new state.
                        val updated = InspectionRepository.toggleCompleted(task.id)
                        if (updated != null) {
                            Toast.makeText(
                                requireContext(),
                                if (updated.completed) "已完成巡检打卡" else "已重置为待巡检",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    // Tapping a task row opens the same dialog as the add button, loaded by task
                    // id.
                    item.setOnClickListener {
                        SimpleInspectionFormDialog.newInstance(taskId = task.id)
                            .show(parentFragmentManager, "SimpleInspectionFormDialog")
                    }
                }
                is ScheduleRow.WarrantyRow -> {
                    val d = row.device
                    // A null day count shows as 0, which formatDays puts in its expired branch.
                    val days = d.daysUntilExpiry() ?: 0L
                    item.findViewById<TextView>(R.id.tv_schedule_title)?.text = "${d.name} 保修到期"
                    item.findViewById<View>(R.id.tv_schedule_demo_badge)?.visibility =
                        if (DemoSeedInitializer.isDemoRecord(d.id)) View.VISIBLE else View.GONE
                    item.findViewById<TextView>(R.id.tv_schedule_subtitle)?.text =
                        "${d.room} · ${formatDays(days.toInt())}"
                    item.findViewById<TextView>(R.id.tv_schedule_type)?.text =
                        getString(R.string.schedule_type_warranty)
                    actionBtn?.visibility = View.GONE
                    // Does nothing if the host activity is not MainActivity.
                    item.setOnClickListener {
                        (activity as? MainActivity)?.navigateToDevicesAndEdit(d.id)
                    }
                }
            }
            llScheduleContainer.addView(item)
        }
    }

    /**
     * Returns to minus from in whole days; a negative result means to is earlier. Either date
     * failing to parse gives null. Both are midnights, so rounding drops the hour a daylight-saving
     * change adds or removes between them.
     */
    private fun daysBetween(fromDateStr: String, toDateStr: String): Int? {
        return try {
            val from = dateFmt.parse(fromDateStr) ?: return null
            val to = dateFmt.parse(toDateStr) ?: return null
            Math.round((to.time - from.time) / 86_400_000.0).toInt()
        } catch (_: Exception) { null }
    }

    /**
     * 400 days gives 1 year and 35/30 = 1 month. 45 days gives 1 month. 5 days stays in days. Zero
     * or negative reads as expired that many days ago.
     */
    private fun formatDays(days: Int): String = when {
        days > 365 -> "${days / 365} 年 ${(days % 365) / 30} 个月后"
        days > 30 -> "${days / 30} 个月后"
        days > 0 -> "$days 天后"
        else -> "${-days} 天前过期"
    }

    // ── 日历适配器 ────────────────────────────────────────────

    private inner class DayAdapter : RecyclerView.Adapter<DayHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHolder =
            DayHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.widget_schedule_calendar_day, parent, false)
            )

        /**
         * Reads the current calendarDays by position, so the adapter always reflects the last
         * rebuild.
         */
        override fun onBindViewHolder(holder: DayHolder, position: Int) {
            holder.bind(calendarDays[position])
        }

        override fun getItemCount() = calendarDays.size
    }

    private inner class DayHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvNumber: TextView = view.findViewById(R.id.tv_day_number)
        private val vDot: View = view.findViewById(R.id.v_event_dot)

        fun bind(cell: DayCell) {
            val day = cell.day
            // Holders are recycled, so a blank cell must clear the text, background, dot and click
            // handler left from a real day.
            if (day == 0) {
                tvNumber.text = ""
                tvNumber.setBackgroundResource(0)
                vDot.visibility = View.INVISIBLE
                itemView.setOnClickListener(null)
                return
            }

            tvNumber.text = cell.display.toString()

            // A selected day takes precedence over today when the two coincide.
            when {
                cell.isSelected -> {
                    tvNumber.setBackgroundResource(R.drawable.bg_calendar_day_selected)
                    tvNumber.setTextColor(requireContext().getColor(R.color.white))
                }
                cell.isToday -> {
                    tvNumber.setBackgroundResource(R.drawable.bg_calendar_day_today)
                    tvNumber.setTextColor(requireContext().getColor(R.color.primary_dark))
                }
                else -> {
                    tvNumber.setBackgroundResource(0)
                    tvNumber.setTextColor(requireContext().getColor(R.color.text_primary))
                }
            }

            vDot.visibility = if (cell.hasEvent) View.VISIBLE else View.INVISIBLE

            // The chosen day is built on cal's month, since cells exist only for that month. The
            // grid is rebuilt to move the highlight, and the list is refreshed for the new
            // reference date.
            itemView.setOnClickListener {
                selectedDay = Calendar.getInstance().apply {
                    time = cal.time
                    set(Calendar.DAY_OF_MONTH, day)
                }
                rebuildCalendar()
                refresh()
            }
        }
    }

    /**
     * These values are only ever compared with filterType; the chips take their order from the list in
     * renderFilterChips.
     */
    companion object {
        private const val FILTER_ALL = 0
        private const val FILTER_WEEK = 1
        private const val FILTER_MONTH = 2
        private const val FILTER_EXPIRED = 3
    }
}
