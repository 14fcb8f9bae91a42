/*
 * Runs an inspection screen with two modes. The interactive mode is a checklist where each
 * standard item is marked normal, needs cleaning or hazard, and is scored live. The task mode is a
 * filtered list of inspection to-dos. Item statuses in checkSelections are passed, together with
 * the chosen device, to InspectionScoreEngine; its evaluation drives the score display and, on
 * save, an archive record plus an optional follow-up task. Four repositories are observed through
 * one shared listener, so any data change re-runs refresh, which redraws only the active mode.
 * Sync actions run in a view-lifecycle coroutine through the triggerSync, syncAllCompleted and
 * syncSavedArchive extensions, which sync through MockInspectionSyncRepository and give
 * INS-yyyyMMdd-NNNN receipts for tasks and SYN-yyyyMMdd-NNNN receipts for archives.
 */
package com.evvivan.warranty.ui.tools

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 定期巡检中台：交互体检打分、历史趋势与存证同步 */
class InspectionCenterFragment : Fragment(), DemoRefreshable {

    /**
     * Nullable while every other view is lateinit, so refresh reaches the banner only through a
     * safe call.
     */
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var tvSummary: TextView
    private lateinit var tvScoreHint: TextView
    internal lateinit var btnSyncAll: TextView
    private lateinit var tabModeInteractive: TextView
    private lateinit var tabModeTasks: TextView
    private lateinit var llFilterChips: LinearLayout
    private lateinit var llEmpty: View
    private lateinit var rvTasks: RecyclerView
    private lateinit var svInteractive: View
    private lateinit var llDeviceChips: LinearLayout
    private lateinit var tvTargetTitle: TextView
    private lateinit var tvLiveCounts: TextView
    private lateinit var tvLiveScore: TextView
    private lateinit var pbLiveScore: ProgressBar
    private lateinit var tvDisposalPlan: TextView
    private lateinit var llCheckItems: LinearLayout
    internal lateinit var btnSaveArchive: TextView
    private lateinit var tvTrendDelta: TextView
    private lateinit var llTrendBars: LinearLayout
    private lateinit var llArchiveList: LinearLayout
    private lateinit var flTasks: View

    /**
     * One lambda instance is kept in a field so the same reference goes to observe in
     * onViewCreated and to unobserve in onDestroyView; writing a new lambda at each call site
     * would create a different object each time.
     */
    private val refreshListener: () -> Unit = { refresh() }

    /**
     * Chooses which subset renderTaskList shows in task mode. It starts at pending and changes
     * only through the filter chips.
     */
    private var currentFilter = FILTER_PENDING
    /**
     * Chooses which of the two panels is visible; refresh branches on it.
     */
    private var currentMode = MODE_INTERACTIVE
    /**
     * Id of the device the checklist is scored for. An empty string stands for the "no device"
     * option, which currentTargetDevice turns into a whole-home target.
     */
    private var selectedDeviceId: String = ""
    /**
     * Status per check item id. It survives refreshes, device switches and saves, because only
     * resetSelections clears it and that runs once per view creation.
     */
    private val checkSelections = mutableMapOf<String, InspectionScoreEngine.CheckItemStatus>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_inspection_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvSummary = view.findViewById(R.id.tv_ic_summary)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        tvScoreHint = view.findViewById(R.id.tv_ic_score_hint)
        btnSyncAll = view.findViewById(R.id.btn_ic_sync_all)
        tabModeInteractive = view.findViewById(R.id.tab_ic_mode_interactive)
        tabModeTasks = view.findViewById(R.id.tab_ic_mode_tasks)
        llFilterChips = view.findViewById(R.id.ll_ic_filter_chips)
        svInteractive = view.findViewById(R.id.sv_ic_interactive)
        llDeviceChips = view.findViewById(R.id.ll_ic_device_chips)
        tvTargetTitle = view.findViewById(R.id.tv_ic_target_title)
        tvLiveCounts = view.findViewById(R.id.tv_ic_live_counts)
        tvLiveScore = view.findViewById(R.id.tv_ic_live_score)
        pbLiveScore = view.findViewById(R.id.pb_ic_live_score)
        tvDisposalPlan = view.findViewById(R.id.tv_ic_disposal_plan)
        llCheckItems = view.findViewById(R.id.ll_ic_check_items)
        btnSaveArchive = view.findViewById(R.id.btn_ic_save_archive)
        tvTrendDelta = view.findViewById(R.id.tv_ic_trend_delta)
        llTrendBars = view.findViewById(R.id.ll_ic_trend_bars)
        llArchiveList = view.findViewById(R.id.ll_ic_archive_list)
        flTasks = view.findViewById(R.id.fl_ic_tasks)
        rvTasks = view.findViewById(R.id.rv_inspection_tasks)
        llEmpty = view.findViewById(R.id.ll_ic_empty)

        rvTasks.layoutManager = LinearLayoutManager(requireContext())
        // Defaults to the first device, or to the empty "no device" id when the repository holds
        // none.
        selectedDeviceId = DeviceRepository.getAll().firstOrNull()?.id.orEmpty()
        // Must run before switchMode below, because switchMode refreshes and the checklist reads
        // these statuses.
        resetSelections()

        tabModeInteractive.setOnClickListener { switchMode(MODE_INTERACTIVE) }
        tabModeTasks.setOnClickListener { switchMode(MODE_TASKS) }

        // Opens the form dialog without a task id, unlike the row tap in TaskHolder, which passes
        // the tapped task's id.
        view.findViewById<View>(R.id.fab_ic_add).setOnClickListener {
            SimpleInspectionFormDialog.newInstance()
                .show(parentFragmentManager, "SimpleInspectionFormDialog")
        }

        btnSyncAll.setOnClickListener {
            val all = InspectionRepository.getAll()
            // Only completed tasks not yet in the SYNC_STATE_SYNCED state are sent; pending tasks and
            // already synced ones are skipped.
            val unsynced = all.filter { it.completed && it.syncState != InspectionTask.SYNC_STATE_SYNCED }
            if (unsynced.isEmpty()) {
                Toast.makeText(requireContext(), "暂无待同步的已打卡巡检任务", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewLifecycleOwner.lifecycleScope.launch { syncAllCompleted() }
        }

        btnSaveArchive.setOnClickListener { saveInteractiveArchive() }

        renderFilterChips()

        // Registered only after every lateinit view is bound, so a notification can never reach
        // refresh before the fields are set.
        InspectionRepository.observe(refreshListener)
        InspectionArchiveRepository.observe(refreshListener)
        DeviceRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)

        // Applies the tab styling and panel visibility for the starting mode before the first
        // render.
        switchMode(MODE_INTERACTIVE)
        refresh()
    }

    override fun onDestroyView() {
        // Removes the same listener instance that was registered, before the view goes away, so
        // repository changes stop reaching this fragment's refresh.
        InspectionRepository.unobserve(refreshListener)
        InspectionArchiveRepository.unobserve(refreshListener)
        DeviceRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    /**
     * DemoRefreshable hook. It only reruns refresh, which does nothing when there is no view.
     */
    override fun refreshForDemoChange() {
        refresh()
    }

    /**
     * Every standard item starts as NORMAL, so an untouched checklist is scored as fully normal.
     */
    private fun resetSelections() {
        checkSelections.clear()
        InspectionScoreEngine.standardCheckItems().forEach { item ->
            checkSelections[item.id] = InspectionScoreEngine.CheckItemStatus.NORMAL
        }
    }

    /**
     * Styles both tabs, shows the matching panel and redraws. The filter chips, task list and
     * sync-all button appear only in task mode; the checklist scroll view appears only in
     * interactive mode.
     */
    private fun switchMode(mode: Int) {
        currentMode = mode
        val ctx = requireContext()
        val interactive = mode == MODE_INTERACTIVE
        tabModeInteractive.setBackgroundResource(
            if (interactive) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal
        )
        tabModeInteractive.setTextColor(ctx.getColor(if (interactive) R.color.primary else R.color.text_secondary))
        tabModeTasks.setBackgroundResource(
            if (!interactive) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal
        )
        tabModeTasks.setTextColor(ctx.getColor(if (!interactive) R.color.primary else R.color.text_secondary))

        svInteractive.visibility = if (interactive) View.VISIBLE else View.GONE
        llFilterChips.visibility = if (interactive) View.GONE else View.VISIBLE
        flTasks.visibility = if (interactive) View.GONE else View.VISIBLE
        btnSyncAll.visibility = if (interactive) View.GONE else View.VISIBLE
        refresh()
    }

    /**
     * Rebuilds the active panel from fresh repository reads on every call; nothing is cached
     * between calls.
     */
    private fun refresh() {
        // Listeners and coroutines can call in when no view exists; returning early keeps the
        // lateinit views and requireContext from being touched then.
        if (view == null) return
        demoBanner?.refreshVisibility()
        val allTasks = InspectionRepository.getAll()
        val allArchives = InspectionArchiveRepository.getAll()

        val pendingCount = allTasks.count { !it.completed }
        // One date string is computed here and used for the overdue count and for renderTaskList,
        // so both agree on "today".
        val today = InspectionScoreEngine.formatDate()
        val overdueCount = allTasks.count { it.isOverdue(today) }

        // Chips and checklist are rebuilt before updateLiveEvaluation, so the score shown always
        // matches the current selections and device.
        if (currentMode == MODE_INTERACTIVE) {
            tvSummary.text = "逐项体检打分 · 7 项标准巡检"
            tvScoreHint.text = "已累计存档 ${allArchives.size} 份档案，发现异常自动生成日程待办"
            renderDeviceChips()
            renderInteractiveChecklist()
            updateLiveEvaluation()
            renderArchiveHistory(allArchives)
        } else {
            // Compares against SYNC_STATE_SYNCED; every other state, including errors and
            // syncing, counts as not synced.
            val syncedCount = allTasks.count { it.syncState == InspectionTask.SYNC_STATE_SYNCED }
            tvSummary.text = "待巡检 $pendingCount 项 · 已存证同步 $syncedCount 项"
            tvScoreHint.text = if (overdueCount > 0) {
                "当前有 $overdueCount 项巡检逾期，完成后可点击同步生成存证回执"
            } else {
                "完成打卡后可点击「同步存证」生成 INS 存证回执"
            }
            renderTaskList(allTasks, today)
        }
    }

    /**
     * Clears and rebuilds the whole chip row, which is why each click handler calls this method
     * again to move the highlight.
     */
    private fun renderDeviceChips() {
        llDeviceChips.removeAllViews()
        val ctx = requireContext()
        val devices = DeviceRepository.getAll()
        // If the selected device no longer exists, the selection falls back to the first device,
        // or to the "no device" id when none are left. A blank selection is kept as it is.
        if (selectedDeviceId.isNotBlank() && devices.none { it.id == selectedDeviceId }) {
            selectedDeviceId = devices.firstOrNull()?.id.orEmpty()
        }
        val options = devices.map { it.id to "${it.name} (${it.room})" }.toMutableList()
        // The "no device" option always comes last, with an empty id that matches a blank
        // selectedDeviceId.
        options.add("" to getString(R.string.inspection_form_device_none))

        options.forEach { (deviceId, label) ->
            val selected = selectedDeviceId == deviceId
            val chip = TextView(ctx).apply {
                text = label
                textSize = 12f
                // Padding and margin here are raw pixels, not dp.
                setPadding(30, 12, 30, 12)
                setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
                setTextColor(ctx.getColor(if (selected) R.color.white else R.color.text_secondary))
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.marginEnd = 12
                layoutParams = params
                // Switching devices keeps the current item statuses and only rescores them for the
                // new target.
                setOnClickListener {
                    selectedDeviceId = deviceId
                    renderDeviceChips()
                    updateLiveEvaluation()
                }
            }
            llDeviceChips.addView(chip)
        }
    }

    private fun renderInteractiveChecklist() {
        llCheckItems.removeAllViews()
        val ctx = requireContext()
        // Builds one row per standard item, in the order the engine returns them.
        InspectionScoreEngine.standardCheckItems().forEachIndexed { index, item ->
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_interactive_check, llCheckItems, false)
            // Numbers rows as 01, 02 and so on. Locale.US keeps ASCII digits whatever the device
            // locale.
            row.findViewById<TextView>(R.id.tv_chk_index).text = String.format(Locale.US, "%02d", index + 1)
            row.findViewById<TextView>(R.id.tv_chk_title).text = item.title
            row.findViewById<TextView>(R.id.tv_chk_guide).text = item.guide

            val btnNormal = row.findViewById<TextView>(R.id.btn_chk_normal)
            val btnClean = row.findViewById<TextView>(R.id.btn_chk_clean)
            val btnHazard = row.findViewById<TextView>(R.id.btn_chk_hazard)

            // All three buttons share one listener, which hands the tap to handleTemplateClick.
            val statusClick = TemplateStatusClickListener(this, item, btnNormal, btnClean, btnHazard)
            btnNormal.setOnClickListener(statusClick)
            btnClean.setOnClickListener(statusClick)
            btnHazard.setOnClickListener(statusClick)
            refreshStatusButtons(item, btnNormal, btnClean, btnHazard)
            llCheckItems.addView(row)
        }
    }

    /**
     * Restyles one row's three buttons from its item's stored status. A tap restyles only that row
     * instead of rebuilding the list.
     */
    private fun refreshStatusButtons(
        item: InspectionScoreEngine.InspectionCheckItemTemplate,
        btnNormal: TextView,
        btnClean: TextView,
        btnHazard: TextView
    ) {
        // Falls back to NORMAL if the map has no entry for this id.
        val status = checkSelections[item.id] ?: InspectionScoreEngine.CheckItemStatus.NORMAL
        applyStatusButtonStyle(
            btnNormal,
            status == InspectionScoreEngine.CheckItemStatus.NORMAL,
            R.drawable.bg_btn_primary,
            R.color.white,
            R.color.text_secondary
        )
        applyStatusButtonStyle(
            btnClean,
            status == InspectionScoreEngine.CheckItemStatus.NEED_CLEAN,
            R.drawable.bg_tag_status_pending,
            R.color.warning,
            R.color.text_secondary
        )
        applyStatusButtonStyle(
            btnHazard,
            status == InspectionScoreEngine.CheckItemStatus.HAZARD,
            R.drawable.bg_btn_danger,
            R.color.error,
            R.color.text_secondary
        )
    }

    /**
     * Unselected buttons always get the normal chip background; only the selected button gets the
     * background and text colour passed in.
     */
    private fun applyStatusButtonStyle(
        btn: TextView,
        selected: Boolean,
        selectedBg: Int,
        selectedTextColor: Int,
        unselectedTextColor: Int
    ) {
        val ctx = requireContext()
        btn.setBackgroundResource(if (selected) selectedBg else R.drawable.bg_chip_filter_normal)
        btn.setTextColor(ctx.getColor(if (selected) selectedTextColor else unselectedTextColor))
    }

    /**
     * Returns id, name and room for scoring. A blank room becomes 全屋, and a blank or unknown id
     * gives an empty id with the "no device" label.
     */
    private fun currentTargetDevice(): Triple<String, String, String> {
        val device = selectedDeviceId.takeIf { it.isNotBlank() }?.let { DeviceRepository.findById(it) }
        return if (device != null) {
            Triple(device.id, device.name, device.room.ifBlank { "全屋" })
        } else {
            Triple("", getString(R.string.inspection_form_device_none), "全屋")
        }
    }

    /**
     * Recomputes the whole evaluation from checkSelections on every call, rather than adjusting
     * the previous score.
     */
    private fun updateLiveEvaluation() {
        val (deviceId, deviceName, room) = currentTargetDevice()
        val evaluation = InspectionScoreEngine.evaluateInteractiveInspection(
            deviceId,
            deviceName,
            room,
            checkSelections
        )
        val ctx = requireContext()
        tvTargetTitle.text = "${evaluation.deviceName} · ${evaluation.room}"
        tvLiveCounts.text =
            "正常 ${evaluation.normalCount} · 需清理 ${evaluation.cleanCount} · 隐患 ${evaluation.hazardCount}"
        tvLiveScore.text = "${evaluation.score} 分"
        // The score is written straight into progress, so the bar shows the score against the
        // bar's maximum.
        pbLiveScore.progress = evaluation.score
        // Bands: 85 and above is success, 65 to 84 is warning, below 65 is error. For example, 84
        // is warning and 64 is error. The trend bars and archive rows use the same bands.
        val color = when {
            evaluation.score >= 85 -> ctx.getColor(R.color.success)
            evaluation.score >= 65 -> ctx.getColor(R.color.warning)
            else -> ctx.getColor(R.color.error)
        }
        tvLiveScore.setTextColor(color)
        pbLiveScore.progressTintList = ColorStateList.valueOf(color)
        tvDisposalPlan.text = evaluation.summaryPlan
    }

    /**
     * Evaluates the current selections again at save time, so the archive matches what is on
     * screen. Selections are not reset afterwards.
     */
    private fun saveInteractiveArchive() {
        val (deviceId, deviceName, room) = currentTargetDevice()
        val evaluation = InspectionScoreEngine.evaluateInteractiveInspection(
            deviceId,
            deviceName,
            room,
            checkSelections
        )
        val today = InspectionScoreEngine.formatDate()
        var generatedTaskId = ""
        // A follow-up task is created only when the engine returns a title. Otherwise
        // generatedTaskId stays empty and the archive carries no linked task.
        if (evaluation.suggestedTaskTitle.isNotBlank()) {
            // 发现异常时生成待办：有隐患当天处理，否则次日
            val task = InspectionTask(
                deviceId = evaluation.deviceId,
                title = evaluation.suggestedTaskTitle,
                category = evaluation.suggestedTaskCategory,
                dueDate = InspectionScoreEngine.offsetDate(today, if (evaluation.hazardCount > 0) 0 else 1),
                completed = false,
                syncState = InspectionTask.SYNC_STATE_LOCAL,
                note = evaluation.summaryPlan
            )
            // The task enters the repository as not completed and in the LOCAL state.
            InspectionRepository.add(task)
            generatedTaskId = task.id
        }
        // Minute-precision timestamp in the device locale; renderArchiveHistory slices its first
        // ten characters to build the trend date label.
        val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        val archive = InspectionArchiveRecord(
            deviceId = evaluation.deviceId,
            deviceName = evaluation.deviceName,
            room = evaluation.room,
            score = evaluation.score,
            normalCount = evaluation.normalCount,
            cleanCount = evaluation.cleanCount,
            hazardCount = evaluation.hazardCount,
            summaryPlan = evaluation.summaryPlan,
            createdDate = createdAt,
            syncState = "SYNCING",
            linkedTaskId = generatedTaskId
        )
        // The archive is stored already in the SYNCING state, so the history list shows it as in
        // progress right away.
        InspectionArchiveRepository.add(archive)
        // Disabling the button stops a second tap from creating a duplicate archive while this one
        // syncs.
        btnSaveArchive.isEnabled = false
        btnSaveArchive.text = getString(R.string.inspection_sync_ing)
        viewLifecycleOwner.lifecycleScope.launch { syncSavedArchive(archive, generatedTaskId, evaluation) }
    }

    /**
     * Draws a delta summary, up to five trend bars and up to eight archive rows. It treats index 0
     * as the newest record, so it relies on the list arriving newest first.
     */
    private fun renderArchiveHistory(archives: List<InspectionArchiveRecord>) {
        val ctx = requireContext()
        llTrendBars.removeAllViews()
        llArchiveList.removeAllViews()

        // With no archives, only the delta text and a hint row are shown, and no bars are drawn.
        if (archives.isEmpty()) {
            tvTrendDelta.text = "暂无历史记录"
            llArchiveList.addView(
                TextView(ctx).apply {
                    text = "完成首次逐项体检后，将展示历史得分趋势对比与 SYN 存证档案"
                    textSize = 12f
                    setTextColor(ctx.getColor(R.color.text_hint))
                    setPadding(8, 12, 8, 12)
                }
            )
            return
        }

        // Example: latest 78 and previous 85 give a delta of -7, shown as "较上次 -7 分" in the error
        // colour. Only positive deltas need an explicit plus sign, because negative numbers print
        // their own minus.
        if (archives.size >= 2) {
            val latest = archives[0].score
            val previous = archives[1].score
            val delta = latest - previous
            tvTrendDelta.text = when {
                delta > 0 -> "较上次 +$delta 分"
                delta < 0 -> "较上次 $delta 分"
                else -> "与上次持平"
            }
            tvTrendDelta.setTextColor(
                ctx.getColor(
                    when {
                        delta > 0 -> R.color.success
                        delta < 0 -> R.color.error
                        else -> R.color.primary_dark
                    }
                )
            )
        } else {
            tvTrendDelta.text = "首次存档 ${archives[0].score} 分"
            tvTrendDelta.setTextColor(ctx.getColor(R.color.primary_dark))
        }

        // The newest five are reversed so the bars run from oldest on the left to newest on the
        // right.
        val trendSource = archives.take(5).reversed()
        val density = ctx.resources.displayMetrics.density
        trendSource.forEach { record ->
            val column = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                /**
                 * Every column gets equal weight and a fixed 86 dp height. Bottom gravity makes
                 * the bars stand on a common baseline.
                 */
                val params = LinearLayout.LayoutParams(0, (86 * density).toInt(), 1f)
                params.setMargins(6, 0, 6, 0)
                layoutParams = params
            }
            val scoreText = TextView(ctx).apply {
                text = record.score.toString()
                textSize = 11f
                setTextColor(ctx.getColor(R.color.text_primary))
                gravity = Gravity.CENTER
            }
            // The height is the score's share of 48 dp, with a floor of 15. At density 2.0, a
            // score of 72 gives 0.72*48*2 = 69 px, and a score of 5 counts as 15 and gives 14 px.
            val barHeight = ((record.score.coerceIn(15, 100) / 100f) * 48f * density).toInt()
            val bar = View(ctx).apply {
                val params = LinearLayout.LayoutParams((22 * density).toInt(), barHeight)
                params.topMargin = (3 * density).toInt()
                layoutParams = params
                setBackgroundResource(
                    when {
                        record.score >= 85 -> R.drawable.bg_status_bar_active
                        record.score >= 65 -> R.drawable.bg_status_bar_warning
                        else -> R.drawable.bg_status_bar_expired
                    }
                )
            }
            val dateLabel = TextView(ctx).apply {
                // With the yyyy-MM-dd HH:mm format, take(10) keeps the date part and takeLast(5)
                // keeps the month and day. A blank createdDate falls back to a fixed label.
                text = record.createdDate.take(10).takeLast(5).ifBlank { "记录" }
                textSize = 10f
                setTextColor(ctx.getColor(R.color.text_hint))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (3 * density).toInt() }
            }
            column.addView(scoreText)
            column.addView(bar)
            column.addView(dateLabel)
            llTrendBars.addView(column)
        }

        // The list shows at most the eight newest archives.
        archives.take(8).forEach { record ->
            val row = LayoutInflater.from(ctx).inflate(R.layout.item_inspection_archive, llArchiveList, false)
            row.findViewById<View>(R.id.tv_arch_demo_badge).visibility =
                if (DemoSeedInitializer.isDemoRecord(record.id)) View.VISIBLE else View.GONE
            row.findViewById<TextView>(R.id.tv_arch_device).text = "${record.deviceName} · ${record.room}"
            row.findViewById<TextView>(R.id.tv_arch_date).text = record.createdDate
            val scoreView = row.findViewById<TextView>(R.id.tv_arch_score)
            scoreView.text = "${record.score} 分"
            scoreView.setTextColor(
                ctx.getColor(
                    when {
                        record.score >= 85 -> R.color.success
                        record.score >= 65 -> R.color.warning
                        else -> R.color.error
                    }
                )
            )
            row.findViewById<TextView>(R.id.tv_arch_counts).text =
                "正常 ${record.normalCount} 项 · 需清理 ${record.cleanCount} 项 · 隐患 ${record.hazardCount} 项"
            row.findViewById<TextView>(R.id.tv_arch_plan).text = record.summaryPlan
            val syncText = row.findViewById<TextView>(R.id.tv_arch_sync)
            // The label depends only on whether a receipt id is present, not on syncState.
            syncText.text = when {
                record.syncReceiptId.isNotBlank() -> "云端存证已同步 (${record.syncReceiptId})"
                else -> getString(R.string.inspection_sync_ing)
            }
            llArchiveList.addView(row)
        }
    }

    /**
     * Rebuilt on every click, like the device chips. Selecting a chip also calls refresh, which
     * refilters the task list.
     */
    private fun renderFilterChips() {
        llFilterChips.removeAllViews()
        val ctx = requireContext()
        listOf(
            FILTER_PENDING to getString(R.string.inspection_filter_pending),
            FILTER_COMPLETED to getString(R.string.inspection_filter_completed),
            FILTER_ALL to getString(R.string.inspection_filter_all)
        ).forEach { (filter, label) ->
            val selected = currentFilter == filter
            val chip = TextView(ctx).apply {
                text = label
                textSize = 12f
                setPadding(34, 12, 34, 12)
                setBackgroundResource(
                    if (selected) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal
                )
                setTextColor(ctx.getColor(if (selected) R.color.primary else R.color.text_secondary))
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.marginEnd = 14
                layoutParams = params
                setOnClickListener {
                    currentFilter = filter
                    renderFilterChips()
                    refresh()
                }
            }
            llFilterChips.addView(chip)
        }
    }

    private fun renderTaskList(all: List<InspectionTask>, today: String) {
        // Pending: not completed, earliest due date first. Completed: latest completedAt first.
        // All: incomplete before completed, because false sorts before true, then by due date.
        val filtered = when (currentFilter) {
            FILTER_PENDING -> all.filter { !it.completed }
                .sortedBy { it.dueDate }
            FILTER_COMPLETED -> all.filter { it.completed }
                .sortedByDescending { it.completedAt }
            else -> all.sortedWith(compareBy<InspectionTask> { it.completed }.thenBy { it.dueDate })
        }

        if (filtered.isEmpty()) {
            llEmpty.visibility = View.VISIBLE
            rvTasks.visibility = View.GONE
        } else {
            llEmpty.visibility = View.GONE
            rvTasks.visibility = View.VISIBLE
            // A new adapter is set on each refresh, so every row is rebound from the fresh list.
            rvTasks.adapter = TaskAdapter(filtered)
        }
    }

    /**
     * Holds a fixed snapshot list; changes reach the screen only when refresh creates a new
     * adapter.
     */
    private inner class TaskAdapter(
        private val items: List<InspectionTask>
    ) : RecyclerView.Adapter<TaskHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_inspection_task, parent, false)
            return TaskHolder(view)
        }

        override fun onBindViewHolder(holder: TaskHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class TaskHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val cbDone: CheckBox = view.findViewById(R.id.cb_task_done)
        private val tvDemoBadge: TextView = view.findViewById(R.id.tv_task_demo_badge)
        private val tvTitle: TextView = view.findViewById(R.id.tv_task_title)
        private val tvMeta: TextView = view.findViewById(R.id.tv_task_meta)
        private val tvCategory: TextView = view.findViewById(R.id.tv_task_category)
        private val tvNote: TextView = view.findViewById(R.id.tv_task_note)
        private val tvSyncBadge: TextView = view.findViewById(R.id.tv_task_sync_badge)
        private val btnSync: TextView = view.findViewById(R.id.btn_task_sync)
        private val btnDelete: TextView = view.findViewById(R.id.btn_task_delete)

        fun bind(task: InspectionTask) {
            // A blank deviceId shows the "no device" label; an id with no matching device shows
            // the deleted-device label.
            val deviceName = if (task.deviceId.isBlank()) {
                getString(R.string.inspection_form_device_none)
            } else {
                DeviceRepository.findById(task.deviceId)?.name
                    ?: getString(R.string.repair_card_device_deleted)
            }
            val today = InspectionScoreEngine.formatDate()
            val overdue = task.isOverdue(today)

            tvTitle.text = task.title
            tvDemoBadge.visibility = if (DemoSeedInitializer.isDemoRecord(task.id)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Overdue takes priority over the completed text. The check-in time appears only when
            // the task is completed and completedAt is not blank.
            tvMeta.text = when {
                overdue -> "$deviceName · 计划 ${task.dueDate}（已逾期）"
                task.completed && task.completedAt.isNotBlank() ->
                    "$deviceName · 打卡于 ${task.completedAt}"
                else -> "$deviceName · 计划 ${task.dueDate}"
            }
            tvMeta.setTextColor(
                requireContext().getColor(if (overdue) R.color.error else R.color.text_secondary)
            )
            tvCategory.text = task.category

            if (task.note.isNotBlank()) {
                tvNote.visibility = View.VISIBLE
                tvNote.text = task.note
            } else {
                tvNote.visibility = View.GONE
            }

            // Holders are reused, so the previous listener is detached first. Otherwise, setting
            // isChecked for this task would fire the toggle bound to the task previously shown in
            // this row.
            cbDone.setOnCheckedChangeListener(null)
            cbDone.isChecked = task.completed
            // Every check change toggles the task. A sync starts only when the task becomes
            // completed and is not yet synced; unchecking just toggles.
            cbDone.setOnCheckedChangeListener { _, _ ->
                val updated = InspectionRepository.toggleCompleted(task.id)
                if (updated != null && updated.completed && updated.syncState != InspectionTask.SYNC_STATE_SYNCED) {
                    viewLifecycleOwner.lifecycleScope.launch { triggerSync(updated.id) }
                }
            }

            // Any state other than SYNCED or SYNCING, such as LOCAL or an error, shows the local
            // badge and makes the sync button visible.
            when (task.syncState) {
                InspectionTask.SYNC_STATE_SYNCED -> {
                    tvSyncBadge.text = getString(R.string.inspection_sync_synced_fmt, task.syncReceiptId)
                    tvSyncBadge.setTextColor(requireContext().getColor(R.color.success))
                    btnSync.visibility = View.GONE
                }
                InspectionTask.SYNC_STATE_SYNCING -> {
                    tvSyncBadge.text = getString(R.string.inspection_sync_ing)
                    tvSyncBadge.setTextColor(requireContext().getColor(R.color.primary))
                    btnSync.visibility = View.GONE
                }
                else -> {
                    tvSyncBadge.text = getString(R.string.inspection_sync_local)
                    tvSyncBadge.setTextColor(requireContext().getColor(R.color.text_secondary))
                    btnSync.visibility = View.VISIBLE
                }
            }

            // Uses the bound snapshot's completed flag. An incomplete task is toggled to completed
            // first, and then synced.
            btnSync.setOnClickListener {
                if (!task.completed) {
                    InspectionRepository.toggleCompleted(task.id)
                }
                viewLifecycleOwner.lifecycleScope.launch { triggerSync(task.id) }
            }

            // Deletion happens only after the user confirms; this handler does not touch the
            // adapter itself.
            btnDelete.setOnClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle("删除巡检任务")
                    .setMessage("确定删除「${task.title}」？")
                    .setPositiveButton(R.string.common_delete) { _, _ ->
                        InspectionRepository.delete(task.id)
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .show()
            }

            // A row tap opens the same form dialog as the add button, but passes this task's id.
            itemView.setOnClickListener {
                SimpleInspectionFormDialog.newInstance(task.id)
                    .show(parentFragmentManager, "SimpleInspectionFormDialog")
            }
        }
    }

    /**
     * Modes and filters are plain ints, compared in switchMode, refresh, renderFilterChips and
     * renderTaskList.
     */
    companion object {
        private const val MODE_INTERACTIVE = 0
        private const val MODE_TASKS = 1
        private const val FILTER_PENDING = 0
        private const val FILTER_COMPLETED = 1
        private const val FILTER_ALL = 2

        /**
         * A tap on one of a check item's three status buttons: stores the status the clicked view
         * stands for, restyles that row and rescores; other rows are left as they are.
         */
        internal fun handleTemplateClick(
            fragment: InspectionCenterFragment,
            template: InspectionScoreEngine.InspectionCheckItemTemplate,
            normalView: TextView,
            cleanView: TextView,
            hazardView: TextView,
            clickedView: View
        ) {
            fragment.checkSelections[template.id] = when (clickedView) {
                cleanView -> InspectionScoreEngine.CheckItemStatus.NEED_CLEAN
                hazardView -> InspectionScoreEngine.CheckItemStatus.HAZARD
                else -> InspectionScoreEngine.CheckItemStatus.NORMAL
            }
            fragment.refreshStatusButtons(template, normalView, cleanView, hazardView)
            fragment.updateLiveEvaluation()
        }
    }
}
