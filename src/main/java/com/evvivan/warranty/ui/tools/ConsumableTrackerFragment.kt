/*
 * Shows the user's consumable items with an overdue count and a total spend, and rebuilds that
 * whole view from the repositories whenever consumable, device or demo-seed data changes.
 * onViewCreated binds the views and registers one shared listener with three sources, then draws
 * once; onDestroyView removes that same listener. Each refresh computes the summary figures, sorts
 * the items by remaining days and installs a fresh adapter. Each row holder colours its status by
 * remaining days and wires replace and delete buttons that write straight to ConsumableRepository.
 */
package com.evvivan.warranty.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import java.util.Locale

/**
 * 耗材追踪器
 */
class ConsumableTrackerFragment : Fragment(), DemoRefreshable {

    private lateinit var rvConsumables: RecyclerView
    private lateinit var tvOverdueCount: TextView
    private lateinit var tvTotalSpent: TextView
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var llEmpty: View

    /**
     * Kept as one stored instance so the exact reference given to observe in onViewCreated is the
     * one passed to unobserve in onDestroyView.
     */
    private val refreshListener: () -> Unit = { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_consumable_tracker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvOverdueCount = view.findViewById(R.id.tv_cons_overdue_count)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        tvTotalSpent = view.findViewById(R.id.tv_cons_total_spent)
        rvConsumables = view.findViewById(R.id.rv_consumables)
        llEmpty = view.findViewById(R.id.ll_cons_empty)
        rvConsumables.layoutManager = LinearLayoutManager(requireContext())

        view.findViewById<View>(R.id.fab_cons_add).setOnClickListener {
            SimpleConsumableFormDialog.newInstance()
                .show(parentFragmentManager, "SimpleConsumableFormDialog")
        }

        // Registration happens after every view field is assigned, because refresh writes to them,
        // and the same three sources are released in onDestroyView.
        ConsumableRepository.observe(refreshListener)
        DeviceRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        refresh()
    }

    override fun onDestroyView() {
        ConsumableRepository.unobserve(refreshListener)
        DeviceRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    override fun refreshForDemoChange() {
        refresh()
    }

    private fun refresh() {
        // Callbacks may arrive while the fragment has no view, such as after onDestroyView, so
        // refresh stops here instead of writing to views of a released layout.
        if (view == null) return
        demoBanner?.refreshVisibility()
        val items = ConsumableRepository.getAll()
        // One date is taken per refresh and shared by the overdue count, the sort and the adapter,
        // so all three judge items against the same day.
        val today = InspectionScoreEngine.formatDate()

        val overdueCount = items.count {
            val days = InspectionScoreEngine.consumableRemainingDays(it, today)
            // Int.MAX_VALUE marks an item with no computable remaining days and is never counted;
            // zero counts as overdue, so days of -3 and 0 count and 5 does not.
            days != Int.MAX_VALUE && days <= 0
        }
        val totalSpent = items.sumOf { it.totalSpent }

        tvOverdueCount.text = "$overdueCount 项"
        // %.0f rounds to whole yuan, so a total of 129.6 displays as ¥ 130.
        tvTotalSpent.text = String.format(Locale.getDefault(), "¥ %.0f", totalSpent)

        if (items.isEmpty()) {
            llEmpty.visibility = View.VISIBLE
            rvConsumables.visibility = View.GONE
        } else {
            llEmpty.visibility = View.GONE
            rvConsumables.visibility = View.VISIBLE
            // An ascending sort puts the most overdue items first and the Int.MAX_VALUE items
            // last.
            val sorted = items.sortedBy { item ->
                InspectionScoreEngine.consumableRemainingDays(item, today)
            }
            // A new adapter on every refresh replaces the whole list at once rather than updating
            // rows in place.
            rvConsumables.adapter = ConsumableAdapter(sorted, today)
        }
    }

    private inner class ConsumableAdapter(
        private val items: List<ConsumableItem>,
        private val today: String
    ) : RecyclerView.Adapter<ConsumableHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsumableHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_consumable, parent, false)
            return ConsumableHolder(view)
        }

        override fun onBindViewHolder(holder: ConsumableHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Inner, so bind can call requireContext for status colours, toasts and the delete dialog.
     */
    private inner class ConsumableHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvDemoBadge: TextView = view.findViewById(R.id.tv_cons_demo_badge)
        private val tvName: TextView = view.findViewById(R.id.tv_cons_name)
        private val tvDevice: TextView = view.findViewById(R.id.tv_cons_device)
        private val tvStatus: TextView = view.findViewById(R.id.tv_cons_status)
        private val pbLife: ProgressBar = view.findViewById(R.id.pb_cons_life)
        private val tvDates: TextView = view.findViewById(R.id.tv_cons_dates)
        private val tvSpend: TextView = view.findViewById(R.id.tv_cons_spend)
        private val btnReplace: TextView = view.findViewById(R.id.btn_cons_replace)
        private val btnDelete: TextView = view.findViewById(R.id.btn_cons_delete)

        fun bind(item: ConsumableItem) {
            // This bind-time date is also the one recorded as the replacement date when the
            // replace button is tapped.
            val today = InspectionScoreEngine.formatDate()
            // A blank deviceId, or an id that DeviceRepository cannot find, falls back to the
            // generic-consumable label.
            val deviceName = if (item.deviceId.isBlank()) "通用耗材"
            else DeviceRepository.findById(item.deviceId)?.name ?: "通用耗材"
            val days = InspectionScoreEngine.consumableRemainingDays(item, today)
            val nextDue = InspectionScoreEngine.consumableNextDueDate(item).ifBlank { "未设置" }
            val progress = InspectionScoreEngine.consumableProgressPercent(item, today)

            tvName.text = item.name
            tvDemoBadge.visibility = if (DemoSeedInitializer.isDemoRecord(item.id)) View.VISIBLE else View.GONE
            tvDevice.text = "$deviceName · 周期每 ${item.cycleDays} 天"
            pbLife.progress = progress

            // Bands: Int.MAX_VALUE shows as pending; zero or less shows days past as a positive
            // number (-4 gives 已到期 4 天); 1 to 14 uses the warning colour; above 14 uses
            // primary_dark.
            if (days == Int.MAX_VALUE) {
                tvStatus.text = "待记录"
                tvStatus.setTextColor(requireContext().getColor(R.color.text_secondary))
            } else if (days <= 0) {
                tvStatus.text = "已到期 ${-days} 天"
                tvStatus.setTextColor(requireContext().getColor(R.color.error))
            } else if (days <= 14) {
                tvStatus.text = "剩余 $days 天"
                tvStatus.setTextColor(requireContext().getColor(R.color.warning))
            } else {
                tvStatus.text = "剩余 $days 天"
                tvStatus.setTextColor(requireContext().getColor(R.color.primary_dark))
            }

            tvDates.text = "上次更换：${item.lastReplacedDate}  ·  下次建议：$nextDue"
            // The replacement count is raised to at least 1, so an item with an empty history
            // still shows 已换 1 次.
            tvSpend.text = String.format(
                Locale.getDefault(),
                "单次 ¥%.0f · 累计 ¥%.0f（已换 %d 次）",
                item.unitPrice,
                item.totalSpent,
                item.historyDates.size.coerceAtLeast(1)
            )

            // Listeners are set again on every bind so a recycled holder acts on its current item;
            // nothing here updates the list itself, so the rows change only when refresh runs.
            btnReplace.setOnClickListener {
                ConsumableRepository.recordReplacement(item.id, today)
                Toast.makeText(requireContext(), R.string.consumable_replaced_toast, Toast.LENGTH_SHORT).show()
            }
            // Deletion waits for confirmation, and the cancel button passes a null listener, so
            // cancelling only closes the dialog.
            btnDelete.setOnClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle("删除耗材记录")
                    .setMessage("确定删除「${item.name}」？")
                    .setPositiveButton(R.string.common_delete) { _, _ ->
                        ConsumableRepository.delete(item.id)
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .show()
            }
        }
    }
}
