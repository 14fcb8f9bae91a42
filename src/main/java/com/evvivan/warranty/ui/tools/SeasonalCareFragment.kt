/*
 * Shows a seasonal maintenance checklist: chips pick a season, each row shows one of that season's
 * templates with a matched device or a generic category, and the generate button turns the ticked
 * rows into inspection tasks. The shared state is selectedSeason and selectedIds. Every season
 * change runs the same steps in order (reset the selection, redraw the chips, redraw the
 * checklist), so all templates start ticked and the rows read the new set. Device and demo-seed
 * changes reach refreshForDemoChange through one listener, which is registered in onViewCreated
 * and removed in onDestroyView.
 */
package com.evvivan.warranty.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.engine.InspectionScoreEngine.Season
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable

/**
 * 季节巡检 — 季节切换 + 智能清单 + 一键纳入巡检 + 匹配设备
 */
class SeasonalCareFragment : Fragment(), DemoRefreshable {

    private lateinit var tvFocus: TextView
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var llSeasonChips: LinearLayout
    private lateinit var llChecklist: LinearLayout

    /**
     * Starts at the engine's current season and, being a field, keeps its value when the view is
     * recreated.
     */
    private var selectedSeason: Season = InspectionScoreEngine.currentSeason()
    /**
     * Ids of ticked templates; every season change fills it with all template ids, and the row
     * checkboxes then add or remove ids.
     */
    private val selectedIds = mutableSetOf<String>()
    /**
     * Held as one instance so the same reference given to observe can later be passed to
     * unobserve.
     */
    private val refreshListener: () -> Unit = { refreshForDemoChange() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_seasonal_care, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvFocus = view.findViewById(R.id.tv_season_focus)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        llSeasonChips = view.findViewById(R.id.ll_season_chips)
        llChecklist = view.findViewById(R.id.ll_seasonal_list)

        // The selection must be filled before renderChecklist, because each row's checked state is
        // read from selectedIds.
        resetSelectionForSeason()
        renderSeasonChips()
        renderChecklist()

        DeviceRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)

        view.findViewById<View>(R.id.btn_seasonal_generate).setOnClickListener {
            // With nothing ticked, only a hint is shown and no repository is read or written.
            if (selectedIds.isEmpty()) {
                Toast.makeText(requireContext(), R.string.seasonal_select_hint, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val devices = DeviceRepository.getAll()
            val date = InspectionScoreEngine.formatDate()
            val tasks = InspectionScoreEngine.createTasksForSeason(
                selectedSeason, selectedIds, devices, date
            )
            // Only unfinished tasks count here, so a completed task with the same title does not
            // block adding it again.
            val existingTitles = InspectionRepository.getAll()
                .filter { !it.completed }
                .map { it.title }
                .toSet()
            // Duplicates are found by title: if three tasks are generated and one title is already
            // pending, two are added and the toast reports 2.
            val toAdd = tasks.filter { it.title !in existingTitles }
            if (toAdd.isEmpty()) {
                Toast.makeText(requireContext(), "所选维保项目已在待巡检列表中", Toast.LENGTH_SHORT).show()
            } else {
                InspectionRepository.addAll(toAdd)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.seasonal_generated_toast, toAdd.size),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onDestroyView() {
        DeviceRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    override fun refreshForDemoChange() {
        // Listeners can fire after the view is gone; without a view, the lateinit views must not
        // be touched.
        if (view == null) return
        demoBanner?.refreshVisibility()
        // Rows are redrawn without resetting selectedIds, so the user's ticks survive a device
        // change.
        renderChecklist()
    }

    fun selectSeason(season: Season) {
        selectedSeason = season
        // Without a view only the season is stored; onViewCreated later resets the selection and
        // renders from this season.
        if (view != null) {
            resetSelectionForSeason()
            renderSeasonChips()
            renderChecklist()
        }
    }

    private fun resetSelectionForSeason() {
        selectedIds.clear()
        InspectionScoreEngine.seasonalChecklistTemplates(selectedSeason).forEach {
            selectedIds.add(it.id)
        }
    }

    private fun renderSeasonChips() {
        // All chips are rebuilt on each change, so exactly one chip carries the selected style.
        llSeasonChips.removeAllViews()
        val ctx = requireContext()
        Season.values().forEach { season ->
            val sel = season == selectedSeason
            val chip = TextView(ctx).apply {
                text = season.label
                textSize = 13f
                setPadding(34, 14, 34, 14)
                setBackgroundResource(
                    if (sel) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal
                )
                setTextColor(
                    ctx.getColor(if (sel) R.color.primary else R.color.text_secondary)
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 14 }
                setOnClickListener {
                    selectedSeason = season
                    resetSelectionForSeason()
                    renderSeasonChips()
                    renderChecklist()
                }
            }
            llSeasonChips.addView(chip)
        }
    }

    private fun renderChecklist() {
        tvFocus.text = "${selectedSeason.label}：${selectedSeason.focusDesc}"
        // Rows are cleared first so that repeated refreshes never stack duplicate rows.
        llChecklist.removeAllViews()
        val devices = DeviceRepository.getAll()

        InspectionScoreEngine.seasonalChecklistTemplates(selectedSeason).forEach { item ->
            val row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_seasonal_checklist, llChecklist, false)
            val cb = row.findViewById<CheckBox>(R.id.cb_seasonal_item)
            val tvTitle = row.findViewById<TextView>(R.id.tv_seasonal_title)
            val tvTip = row.findViewById<TextView>(R.id.tv_seasonal_tip)
            val tvMatch = row.findViewById<TextView>(R.id.tv_seasonal_match)

            tvTitle.text = item.title
            tvTip.text = item.suggestedTip

            // The first device in repository order whose name, category or room contains any
            // keyword hint, ignoring case, is shown. A hint that matches only a device's room
            // still counts.
            val matched = devices.firstOrNull { d ->
                item.keywordHints.any { k ->
                    d.name.contains(k, true) || d.category.contains(k, true) ||
                        d.room.contains(k, true)
                }
            }
            tvMatch.text = if (matched != null) {
                "匹配设备：${matched.name}"
            } else {
                "通用推荐 · ${item.category}"
            }

            // The checked state is set before the listener is attached, so setting it does not
            // write back into selectedIds.
            cb.isChecked = item.id in selectedIds
            cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selectedIds.add(item.id) else selectedIds.remove(item.id)
            }
            // Tapping the row toggles the checkbox, which fires the listener above and updates
            // selectedIds.
            row.setOnClickListener { cb.isChecked = !cb.isChecked }
            llChecklist.addView(row)
        }
    }
}
