/*
 * Builds the home dashboard tab, fills it from the device, inspection, archive and consumable
 * repositories, and lets the user move to other screens. onViewCreated looks up the views, wires
 * every button and card to a navigation method on the hosting MainActivity, and registers one
 * shared listener with each repository. refresh is the single repaint path: it takes a snapshot of
 * all data, computes a health report through InspectionScoreEngine, sets the header texts, and
 * passes the lists to four render methods. Each render method clears its container and rebuilds
 * it, so repeated refreshes never stack rows. onDestroyView removes the same listener from every
 * repository.
 */
package com.evvivan.warranty.ui.main

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.MockInspectionSyncRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import com.evvivan.warranty.ui.widget.TabUi
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 首页控制台 —— 可联动季节保养、体检、健康指数以及维护与保修提醒检查清单。
 */
class HomeFragment : Fragment(), DemoRefreshable {

    /**
     * Kept as one stored instance so that unobserve in onDestroyView receives the exact object
     * that observe registered. A lambda written inline at each call site would be a new object
     * each time.
     */
    private val refreshListener: () -> Unit = { refresh() }

    /**
     * Filled by findViewById in onViewCreated and read later by refresh. Every use goes through
     * ?., so an id missing from the layout leaves that part blank instead of throwing.
     */
    private var tvHealthPill: TextView? = null
    private var tvSeasonBadge: TextView? = null
    private var demoBanner: DemoNoticeBanner? = null
    private var tvSeasonActionTitle: TextView? = null
    private var tvSeasonActionDesc: TextView? = null
    private var tvHealthBreakdown: TextView? = null

    /**
     * Paired by season inside renderSeasonMatrix: each card gets its background and its status
     * line gets text and colour.
     */
    private var cardSpring: LinearLayout? = null
    private var cardSummer: LinearLayout? = null
    private var cardAutumn: LinearLayout? = null
    private var cardWinter: LinearLayout? = null
    private var tvSpringStatus: TextView? = null
    private var tvSummerStatus: TextView? = null
    private var tvAutumnStatus: TextView? = null
    private var tvWinterStatus: TextView? = null

    /**
     * Containers that the render methods empty and refill on every refresh. llTodayEmpty is shown
     * in place of llTodayContainer when there are no tasks and no warranty hints.
     */
    private var tvConsumableLightsSummary: TextView? = null
    private var llConsumableBars: LinearLayout? = null
    private var llRoomsContainer: LinearLayout? = null
    private var llTodayContainer: LinearLayout? = null
    private var llTodayEmpty: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TabUi.inflateWithBackground(inflater, container, R.layout.fragment_home, R.drawable.bg_tab_home)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabUi.bindMainTab(
            view,
            R.drawable.img_tab_promo_home,
            R.string.tab_promo_home_title,
            R.string.tab_promo_home_subtitle
        )

        // All lookups must finish before refresh runs at the end of this method, because the
        // render methods return early or skip work when these fields are null.
        tvSeasonBadge = view.findViewById(R.id.tv_home_season_badge)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        tvHealthPill = view.findViewById(R.id.tv_home_health_pill)
        tvSeasonActionTitle = view.findViewById(R.id.tv_home_season_action_title)
        tvSeasonActionDesc = view.findViewById(R.id.tv_home_season_action_desc)
        tvHealthBreakdown = view.findViewById(R.id.tv_home_health_breakdown)

        cardSpring = view.findViewById(R.id.card_season_spring)
        cardSummer = view.findViewById(R.id.card_season_summer)
        cardAutumn = view.findViewById(R.id.card_season_autumn)
        cardWinter = view.findViewById(R.id.card_season_winter)
        tvSpringStatus = view.findViewById(R.id.tv_season_spring_status)
        tvSummerStatus = view.findViewById(R.id.tv_season_summer_status)
        tvAutumnStatus = view.findViewById(R.id.tv_season_autumn_status)
        tvWinterStatus = view.findViewById(R.id.tv_season_winter_status)

        tvConsumableLightsSummary = view.findViewById(R.id.tv_home_consumable_lights_summary)
        llConsumableBars = view.findViewById(R.id.ll_home_consumable_bars)
        llRoomsContainer = view.findViewById(R.id.ll_rooms_container)
        llTodayContainer = view.findViewById(R.id.ll_today_container)
        llTodayEmpty = view.findViewById(R.id.ll_today_empty)

        // Every navigation call uses activity as? MainActivity, so a tap does nothing if the
        // fragment is detached or hosted by another activity.
        view.findViewById<View>(R.id.btn_home_start_inspection)?.setOnClickListener {
            (activity as? MainActivity)?.openInteractiveInspection()
        }
        view.findViewById<View>(R.id.btn_home_quick_add_device)?.setOnClickListener {
            (activity as? MainActivity)?.openAddDevice()
        }
        view.findViewById<View>(R.id.btn_home_quick_orders)?.setOnClickListener {
            (activity as? MainActivity)?.openOrderCenter()
        }
        // The quick power button passes 0. The consumable "more" link and the consumable bars pass
        // 1.
        view.findViewById<View>(R.id.btn_home_quick_power)?.setOnClickListener {
            (activity as? MainActivity)?.openPowerConsumables(0)
        }

        // Each season card opens the care schedule with 1 plus its own season. The seasonal "more"
        // link passes only 1, and the today "more" link passes 0.
        cardSpring?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(1, InspectionScoreEngine.Season.SPRING)
        }
        cardSummer?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(1, InspectionScoreEngine.Season.SUMMER)
        }
        cardAutumn?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(1, InspectionScoreEngine.Season.AUTUMN)
        }
        cardWinter?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(1, InspectionScoreEngine.Season.WINTER)
        }

        view.findViewById<View>(R.id.tv_home_seasonal_more)?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(1)
        }
        view.findViewById<View>(R.id.tv_home_consumable_more)?.setOnClickListener {
            (activity as? MainActivity)?.openPowerConsumables(1)
        }
        view.findViewById<View>(R.id.tv_rooms_more)?.setOnClickListener {
            (activity as? MainActivity)?.openDevicesTab()
        }
        view.findViewById<View>(R.id.tv_today_more)?.setOnClickListener {
            (activity as? MainActivity)?.openCareSchedule(0)
        }

        // Each repository and the demo seed initializer get the same listener, so any data change
        // repaints the whole page. refresh is also called directly, so the page is filled even
        // before any change is reported.
        DeviceRepository.observe(refreshListener)
        InspectionRepository.observe(refreshListener)
        InspectionArchiveRepository.observe(refreshListener)
        ConsumableRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        refresh()
    }

    override fun onDestroyView() {
        // Listeners are removed before super.onDestroyView(), so later data changes stop calling
        // refresh for this view. refresh also returns early when view is null.
        DeviceRepository.unobserve(refreshListener)
        InspectionRepository.unobserve(refreshListener)
        InspectionArchiveRepository.unobserve(refreshListener)
        ConsumableRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    /**
     * A demo data change goes through the same full repaint as a repository notification.
     */
    override fun refreshForDemoChange() {
        refresh()
    }

    /**
     * Bails out when there is no view, for example if a notification arrives outside the view
     * lifecycle. today is computed once and passed to every date check below, so all sections
     * judge overdue status against the same day.
     */
    private fun refresh() {
        val view = view ?: return
        demoBanner?.refreshVisibility()
        val devices = DeviceRepository.getAll()
        val tasks = InspectionRepository.getAll()
        val consumables = ConsumableRepository.getAll()
        val archives = InspectionArchiveRepository.getAll()
        val today = InspectionScoreEngine.formatDate()

        // The report supplies the overall score and level, the three counts for the breakdown
        // line, and the per-room scores used by renderRooms.
        val report = InspectionScoreEngine.computeHealthScore(devices, tasks, consumables, today)
        val season = InspectionScoreEngine.currentSeason()

        val levelText = when (report.level) {
            InspectionScoreEngine.HealthLevel.EXCELLENT -> "优秀"
            InspectionScoreEngine.HealthLevel.GOOD -> "良好"
            InspectionScoreEngine.HealthLevel.FAIR -> "一般"
            InspectionScoreEngine.HealthLevel.WARNING -> "需处理"
        }
        tvSeasonBadge?.text = "当季专项 · ${season.label}"
        tvHealthPill?.text = "全屋健康 ${report.score} 分 · $levelText"
        // Colour bands: 85 and up is success, 65 to 84 is warning, and below 65 is error. For
        // example, a score of 72 shows in the warning colour. renderRooms uses the same bands.
        tvHealthPill?.setTextColor(view.context.getColor(when {
            report.score >= 85 -> R.color.success
            report.score >= 65 -> R.color.warning
            else -> R.color.error
        }))

        tvSeasonActionTitle?.text = "${season.label}重点排查清单"
        tvSeasonActionDesc?.text = season.focusDesc

        // Uses the first archive in the list. With no archives the suffix is an empty string, and
        // the breakdown shows only the three counts.
        val latestArchive = archives.firstOrNull()
        val archiveHint = latestArchive?.let { " · 最近体检 ${it.score} 分" } ?: ""
        // Arguments fill the format string in this order: active devices, pending inspections,
        // overdue consumables. The archive suffix is appended after formatting.
        tvHealthBreakdown?.text = getString(
            R.string.home_health_breakdown_fmt,
            report.activeDeviceCount,
            report.pendingInspectionCount,
            report.overdueConsumableCount
        ) + archiveHint

        // The four sections are independent. Each one reads only the snapshot passed in, apart
        // from the repository lookups they make for device names.
        renderSeasonMatrix(season, tasks)
        renderConsumableDashboard(view, consumables, today)
        renderRooms(view, report.roomScores, devices)
        renderToday(view, tasks, today)
    }

    /**
     * A task belongs to a season when its note contains that season's label. A note that mentions
     * two labels counts toward both seasons. The current season's card gets the brand background,
     * and the other cards get the sand background.
     */
    private fun renderSeasonMatrix(
        currentSeason: InspectionScoreEngine.Season,
        tasks: List<InspectionTask>
    ) {
        val matrix = listOf(
            Triple(InspectionScoreEngine.Season.SPRING, cardSpring, tvSpringStatus),
            Triple(InspectionScoreEngine.Season.SUMMER, cardSummer, tvSummerStatus),
            Triple(InspectionScoreEngine.Season.AUTUMN, cardAutumn, tvAutumnStatus),
            Triple(InspectionScoreEngine.Season.WINTER, cardWinter, tvWinterStatus)
        )
        // This call does not throw here because refresh only calls this method after confirming
        // the view exists.
        val context = requireContext()
        matrix.forEach { (season, card, status) ->
            val isActive = season == currentSeason
            card?.setBackgroundResource(
                if (isActive) R.drawable.bg_brand_box else R.drawable.bg_sand_box
            )
            // seasonDone uses the same note filter as seasonTasks plus completed, so it is always
            // at most seasonTasks.size.
            val seasonTasks = tasks.filter { it.note.contains(season.label) }
            val seasonDone = tasks.count { it.note.contains(season.label) && it.completed }
            // Example: 3 matching tasks with 1 completed show "当季 1/3" on the active card and "已排
            // 1/3" on any other card. With no matching tasks, the active card shows "当季重点" and the
            // others show "待排查".
            status?.text = when {
                isActive && seasonTasks.isNotEmpty() ->
                    "当季 $seasonDone/${seasonTasks.size}"
                isActive -> "当季重点"
                seasonTasks.isNotEmpty() -> "已排 $seasonDone/${seasonTasks.size}"
                else -> "待排查"
            }
            status?.setTextColor(context.getColor(
                if (isActive) R.color.primary_dark else R.color.text_secondary
            ))
        }
    }

    /**
     * Shows a red/yellow/green count for all consumables, then up to four bars for the items
     * closest to expiry or already expired.
     */
    private fun renderConsumableDashboard(
        root: View,
        consumables: List<ConsumableItem>,
        today: String
    ) {
        val container = llConsumableBars ?: return
        container.removeAllViews()
        val ctx = root.context

        // In the empty case the summary and a single hint line replace the bars, and the method
        // stops before any counting.
        if (consumables.isEmpty()) {
            tvConsumableLightsSummary?.text = "暂无耗材"
            container.addView(TextView(ctx).apply {
                text = getString(R.string.consumable_empty_desc)
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_hint))
                setPadding(4, 12, 4, 12)
            })
            return
        }

        // Days of 0 or less count as red, 1 to 14 as yellow, and above 14 as green. For example,
        // 10 days counts as yellow. An item whose remaining days is Int.MAX_VALUE, shown below as
        // unrecorded, falls into green here.
        var red = 0
        var yellow = 0
        var green = 0
        consumables.forEach { item ->
            val days = InspectionScoreEngine.consumableRemainingDays(item, today)
            when {
                days <= 0 -> red++
                days <= 14 -> yellow++
                else -> green++
            }
        }

        tvConsumableLightsSummary?.text =
            "红灯 $red · 黄灯 $yellow · 绿灯 $green"

        // Sorting ascending puts the most overdue item first and any Int.MAX_VALUE item last. Only
        // the first four get a bar, and remaining days is recomputed for each of them.
        consumables
            .sortedBy { InspectionScoreEngine.consumableRemainingDays(it, today) }
            .take(4)
            .forEach { item ->
                val itemView = LayoutInflater.from(ctx)
                    .inflate(R.layout.widget_home_consumable_bar, container, false)
                val days = InspectionScoreEngine.consumableRemainingDays(item, today)
                val progress = InspectionScoreEngine.consumableProgressPercent(item, today)
                // Falls back to "通用" both when the item has no device id and when the id matches
                // no device.
                val deviceName = if (item.deviceId.isBlank()) "通用" else {
                    DeviceRepository.findById(item.deviceId)?.name ?: "通用"
                }

                itemView.findViewById<TextView>(R.id.tv_cons_bar_name)?.text = "${item.name} · $deviceName"
                itemView.findViewById<View>(R.id.tv_cons_bar_demo_badge)?.visibility =
                    if (DemoSeedInitializer.isDemoRecord(item.id)) View.VISIBLE else View.GONE
                val statusTv = itemView.findViewById<TextView>(R.id.tv_cons_bar_status)
                val light = itemView.findViewById<View>(R.id.v_cons_light)
                val bar = itemView.findViewById<ProgressBar>(R.id.pb_cons_bar)

                // Int.MAX_VALUE is tested first; otherwise it would land in the healthy branch.
                // For example, -3 days gives "已到期 3 天" in the error colour, and 9 days gives "临期剩
                // 9 天" in the warning colour.
                val (statusText, colorRes, dotRes) = when {
                    days == Int.MAX_VALUE -> Triple("未记录", R.color.text_hint, R.drawable.bg_timeline_dot_active)
                    days <= 0 -> Triple("已到期 ${-days} 天", R.color.error, R.drawable.bg_timeline_dot_cancelled)
                    days <= 14 -> Triple("临期剩 $days 天", R.color.warning, R.drawable.bg_timeline_dot_inprogress)
                    else -> Triple("健康剩 $days 天", R.color.success, R.drawable.bg_timeline_dot_done)
                }

                statusTv?.text = statusText
                statusTv?.setTextColor(ctx.getColor(colorRes))
                light?.setBackgroundResource(dotRes)
                // An expired item always shows a full bar. Otherwise the percentage is clamped to
                // 8..100, so 3 becomes 8 and stays visible, and 120 becomes 100.
                bar?.progress = if (days <= 0) 100 else progress.coerceIn(8, 100)
                bar?.progressTintList = ColorStateList.valueOf(ctx.getColor(colorRes))

                itemView.setOnClickListener {
                    (activity as? MainActivity)?.openPowerConsumables(1)
                }
                container.addView(itemView)
            }
    }

    /**
     * Lists every room score as a ranked row with device count, overdue total, a score label and a
     * coloured bar, or shows one hint line when there are none.
     */
    private fun renderRooms(
        view: View,
        roomScores: List<InspectionScoreEngine.RoomHealthScore>,
        devices: List<Device>
    ) {
        val container = llRoomsContainer ?: return
        container.removeAllViews()
        val ctx = view.context

        if (roomScores.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = getString(R.string.list_empty_desc)
                textSize = 13f
                setTextColor(ctx.getColor(R.color.text_hint))
                setPadding(8, 16, 8, 16)
            })
            return
        }

        // Rows are sorted by score from highest to lowest, and ties are ordered by room name. The
        // index after sorting gives the displayed rank, starting at #1.
        roomScores
            .sortedWith(compareByDescending<InspectionScoreEngine.RoomHealthScore> { it.score }
                .thenBy { it.room })
            .forEachIndexed { index, score ->
                val rowView = LayoutInflater.from(ctx)
                    .inflate(R.layout.widget_home_room_rank_item, container, false)
                rowView.findViewById<TextView>(R.id.tv_room_rank_idx)?.text = "#${index + 1}"
                rowView.findViewById<TextView>(R.id.tv_room_rank_name)?.text = score.room
                // A blank device room is compared as "未分区". The demo badge shows if any demo
                // device sits in this room.
                val roomHasDemo = devices.any { device ->
                    device.room.ifBlank { "未分区" } == score.room && DemoSeedInitializer.isDemoRecord(device.id)
                }
                rowView.findViewById<View>(R.id.tv_room_demo_badge)?.visibility =
                    if (roomHasDemo) View.VISIBLE else View.GONE
                // Overdue tasks and overdue consumables are added together. For example, 2 and 1
                // give " · 3 项逾期", and 0 and 0 give " · 状态良好".
                val alertSuffix = if (score.overdueTasks + score.overdueConsumables > 0) {
                    " · ${score.overdueTasks + score.overdueConsumables} 项逾期"
                } else " · 状态良好"
                rowView.findViewById<TextView>(R.id.tv_room_rank_meta)?.text =
                    "${score.deviceCount} 台设备$alertSuffix"

                val scoreTv = rowView.findViewById<TextView>(R.id.tv_room_rank_score)
                scoreTv?.text = getString(R.string.home_room_score_fmt, score.score)
                val colorRes = when {
                    score.score >= 85 -> R.color.success
                    score.score >= 65 -> R.color.warning
                    else -> R.color.error
                }
                scoreTv?.setTextColor(ctx.getColor(colorRes))

                val pb = rowView.findViewById<ProgressBar>(R.id.pb_room_rank)
                // The bar length is the raw score, coloured with the same band as the score text.
                pb?.progress = score.score
                pb?.progressTintList = ColorStateList.valueOf(ctx.getColor(colorRes))

                rowView.setOnClickListener {
                    (activity as? MainActivity)?.openDevicesTab()
                }
                container.addView(rowView)
            }
    }

    /**
     * Shows up to three pending inspections, earliest due first. If fewer than three exist, the
     * remaining slots are filled with devices whose warranty ends soonest. If neither list has
     * anything, the empty placeholder is shown instead.
     */
    private fun renderToday(
        view: View,
        tasks: List<InspectionTask>,
        today: String
    ) {
        val container = llTodayContainer ?: return
        container.removeAllViews()

        val pendingTasks = tasks.filter { !it.completed }
        // dueDate is sorted as a string. That matches date order only for zero-padded yyyy-MM-dd
        // values, the same pattern parseFmt reads below.
        val todayTasks = pendingTasks.sortedBy { it.dueDate }.take(3)
        // For example, one pending task leaves two slots for warranty hints. Devices are read
        // fresh from the repository and need both a purchase date and a positive warranty length.
        val warrantyHints = if (todayTasks.size < 3) {
            DeviceRepository.getAll()
                .filter { it.purchaseDate.isNotBlank() && it.warrantyMonths > 0 }
                .sortedBy { it.warrantyEndDate() }
                .take(3 - todayTasks.size)
        } else emptyList()

        // The container is hidden and the placeholder shown. Both visibilities are set again on
        // the non-empty path below, so a later refresh can switch back.
        if (todayTasks.isEmpty() && warrantyHints.isEmpty()) {
            llTodayEmpty?.visibility = View.VISIBLE
            container.visibility = View.GONE
            return
        }

        llTodayEmpty?.visibility = View.GONE
        container.visibility = View.VISIBLE

        // Local formatters are created on each call. monthFmt produces the month number followed
        // by 月, and dayFmt produces the day of the month without a leading zero.
        val parseFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val monthFmt = SimpleDateFormat("M月", Locale.getDefault())
        val dayFmt = SimpleDateFormat("d", Locale.getDefault())

        // 优先显示到期最早的待完成巡检
        todayTasks.forEach { task ->
            val itemView = LayoutInflater.from(view.context)
                .inflate(R.layout.widget_home_today_item, container, false)
            // A due date that fails to parse becomes null, and the badge then shows "巡检" and "!"
            // instead of a month and day.
            val parsed = try { parseFmt.parse(task.dueDate) } catch (_: Exception) { null }
            itemView.findViewById<TextView>(R.id.tv_today_month)?.text =
                parsed?.let { monthFmt.format(it) } ?: "巡检"
            itemView.findViewById<TextView>(R.id.tv_today_day)?.text =
                parsed?.let { dayFmt.format(it) } ?: "!"

            // A blank device id and an unknown device id both fall back to the same "no device"
            // string.
            val devName = if (task.deviceId.isBlank()) {
                getString(R.string.inspection_form_device_none)
            } else {
                DeviceRepository.findById(task.deviceId)?.name ?: getString(R.string.inspection_form_device_none)
            }

            itemView.findViewById<TextView>(R.id.tv_today_title)?.text = task.title
            itemView.findViewById<View>(R.id.tv_today_demo_badge)?.visibility =
                if (DemoSeedInitializer.isDemoRecord(task.id)) View.VISIBLE else View.GONE
            // Overdue status is judged against the single today value that refresh computed.
            val statusText = if (task.isOverdue(today)) {
                "$devName · 已逾期 (${task.dueDate})"
            } else {
                "$devName · 计划 ${task.dueDate}"
            }
            itemView.findViewById<TextView>(R.id.tv_today_subtitle)?.text = statusText
            itemView.findViewById<TextView>(R.id.tv_today_tag)?.text = task.category

            // The button is disabled at once because toggleCompleted flips the completed flag: a
            // second tap would mark the task incomplete again. The sync then runs in the view
            // lifecycle scope, and isAdded is checked before the toast, because the fragment may
            // be detached when the sync returns.
            val checkinBtn = itemView.findViewById<TextView>(R.id.btn_today_checkin)
            checkinBtn?.visibility = View.VISIBLE
            checkinBtn?.setOnClickListener {
                checkinBtn.isEnabled = false
                InspectionRepository.toggleCompleted(task.id)
                viewLifecycleOwner.lifecycleScope.launch {
                    val receipt = MockInspectionSyncRepository.syncTask(task.id)
                    if (isAdded) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.inspection_sync_synced_fmt, receipt.receiptId),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            itemView.setOnClickListener {
                (activity as? MainActivity)?.openInteractiveInspection()
            }
            container.addView(itemView)
        }

        // 如果不足 3 条，补充临近保修到期提醒
        warrantyHints.forEach { device ->
            val itemView = LayoutInflater.from(view.context)
                .inflate(R.layout.widget_home_today_item, container, false)
            // A warranty end date that fails to parse shows "保修" and "—" instead of a month and
            // day.
            val endStr = device.warrantyEndDate()
            val parsed = try { parseFmt.parse(endStr) } catch (_: Exception) { null }
            itemView.findViewById<TextView>(R.id.tv_today_month)?.text =
                parsed?.let { monthFmt.format(it) } ?: "保修"
            itemView.findViewById<TextView>(R.id.tv_today_day)?.text =
                parsed?.let { dayFmt.format(it) } ?: "—"

            // A null day count is treated as 0, which shows "已过保 0 天". For example, -5 gives "已过保
            // 5 天", 20 gives "剩余 20 天", and 75 gives "剩余 2 个月" because of integer division by 30.
            val remaining = device.daysUntilExpiry() ?: 0L
            val statusText = when {
                remaining <= 0 -> "已过保 ${-remaining} 天"
                remaining < 30 -> "剩余 $remaining 天"
                else -> "剩余 ${remaining / 30} 个月"
            }

            itemView.findViewById<TextView>(R.id.tv_today_title)?.text =
                "${device.name} 保修节点"
            itemView.findViewById<View>(R.id.tv_today_demo_badge)?.visibility =
                if (DemoSeedInitializer.isDemoRecord(device.id)) View.VISIBLE else View.GONE
            // device.room is shown as stored. Unlike renderRooms, a blank room is not replaced
            // with "未分区".
            itemView.findViewById<TextView>(R.id.tv_today_subtitle)?.text =
                "${device.room} · $statusText"
            itemView.findViewById<TextView>(R.id.tv_today_tag)?.text =
                getString(R.string.schedule_type_warranty)

            // The row layout is shared with task rows, so the check-in button must be hidden
            // explicitly for warranty hints.
            val checkinBtn = itemView.findViewById<TextView>(R.id.btn_today_checkin)
            checkinBtn?.visibility = View.GONE

            itemView.setOnClickListener {
                (activity as? MainActivity)?.openCareSchedule(0)
            }
            container.addView(itemView)
        }
    }
}
