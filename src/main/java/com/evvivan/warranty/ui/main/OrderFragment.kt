/*
 * Shows the order tab: a summary of all repair orders, a row of status filter chips, and a
 * timeline list of order cards that can be added, edited or deleted. The fragment keeps one
 * listener registered with three repositories while its view exists, and every change they report,
 * every chip click and every demo change runs the same full refresh. Refresh reads all repairs,
 * computes the totals from the whole list, filters by the chosen status and swaps in a new
 * adapter. Each card opens the shared order form dialog or a delete confirmation.
 */
package com.evvivan.warranty.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import com.evvivan.warranty.ui.widget.TabUi
import java.util.Locale

// 订单 Tab：时间轴样式的订单卡片列表
// 提供按订单状态筛选
open class OrderFragment : Fragment(), DemoRefreshable {

    /**
     * Nullable and read with a safe call in refresh, so a layout without the banner still works.
     */
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var tvOrderTotal: TextView
    private lateinit var tvOrderCost: TextView
    private lateinit var llFilterChips: LinearLayout
    /**
     * Compared by exact equality against Repair.status, and refresh treats any blank value as no
     * filter.
     */
    private var selectedStatusFilter: String = ""  // 空字符串代表"全部"
    private lateinit var rvOrders: RecyclerView
    private lateinit var llEmpty: View
    private lateinit var btnAdd: View

    // 数据变化时的回调：直接整体刷新
    private val refreshListener: () -> Unit = { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The shared tab helper inflates the layout together with this tab's background drawable.
        return TabUi.inflateWithBackground(inflater, container, R.layout.fragment_order, R.drawable.bg_tab_order)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the shared tab header with this tab's promo image, title and subtitle.
        TabUi.bindMainTab(
            view,
            R.drawable.img_tab_promo_order,
            R.string.tab_promo_order_title,
            R.string.tab_promo_order_subtitle,
        )

        tvOrderTotal = view.findViewById(R.id.tv_order_total)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        tvOrderCost = view.findViewById(R.id.tv_order_cost)
        llFilterChips = view.findViewById(R.id.ll_order_filter_chips)
        rvOrders = view.findViewById(R.id.rv_orders)
        llEmpty = view.findViewById(R.id.ll_order_empty)
        btnAdd = view.findViewById(R.id.btn_order_add)

        // The list needs a layout manager before refresh assigns its first adapter, or nothing is
        // drawn.
        rvOrders.layoutManager = LinearLayoutManager(requireContext())
        btnAdd.setOnClickListener { openOrderForm() }

        // 渲染筛选 Chip：全部 + 各订单状态
        renderFilterChips()

        // The same listener instance is passed here and in onDestroyView, so unobserve can match
        // and remove it; the direct refresh afterwards fills the screen without waiting for a
        // change.
        RepairRepository.observe(refreshListener)
        DeviceRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        refresh()
    }

    // 渲染订单筛选 Chip 行
    // 选中的 Chip 使用高亮背景和主色文字
    private fun renderFilterChips() {
        // Each render rebuilds the row from scratch; without clearing it, every click would append
        // a second set of chips.
        llFilterChips.removeAllViews()
        val ctx = requireContext()
        // Pairs of filter value and label: the empty value labelled for all comes first, then each
        // status serves as both value and label, so four statuses give five chips.
        val filterOptions = listOf("" to "全部") + Repair.STATUSES.map { it to it }
        filterOptions.forEach { (status, label) ->
            val isSelected = (selectedStatusFilter == status)
            val chip = TextView(ctx).apply {
                text = label
                textSize = 12f
                setPadding(32, 12, 32, 12)
                setBackgroundResource(
                    if (isSelected) R.drawable.bg_chip_filter_selected
                    else R.drawable.bg_chip_filter_normal
                )
                setTextColor(ctx.getColor(if (isSelected) R.color.primary else R.color.text_secondary))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 12 }
                // The click stores the filter, redraws the chips so the highlight moves, then
                // reloads the list with the new filter.
                setOnClickListener {
                    selectedStatusFilter = status
                    renderFilterChips()
                    refresh()
                }
            }
            llFilterChips.addView(chip)
        }
    }

    /**
     * Unregisters before the view is torn down so later repository changes stop calling refresh.
     */
    override fun onDestroyView() {
        RepairRepository.unobserve(refreshListener)
        DeviceRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    override fun refreshForDemoChange() {
        refresh()
    }

    /**
     * Public entry that lets code outside the fragment start the add flow.
     */
    fun openAddForm() = openOrderForm()

    private fun refresh() {
        // Callbacks can arrive while no view exists; returning here keeps refresh from touching
        // views that are not shown.
        if (view == null) return
        demoBanner?.refreshVisibility()

        val all = RepairRepository.getAll()
        val filtered = if (selectedStatusFilter.isBlank()) all
                       else all.filter { it.status == selectedStatusFilter }
        // Both totals use the unfiltered list, so a filter changes the cards but not the summary:
        // orders costing 120.4 and 80 show a count of 2 and a cost of 200 under any chip.
        val totalCount = all.size
        val totalCost = all.sumOf { it.cost }

        // 统计区：总单数 + 总费用（按全部订单统计）
        tvOrderTotal.text = getString(R.string.order_total_format, totalCount)
        // The cost is rounded to a whole number with the device locale before being placed in the
        // format string.
        tvOrderCost.text = getString(R.string.order_cost_format, String.format(Locale.getDefault(), "%.0f", totalCost))

        // The empty view also appears when orders exist but none match the chosen status.
        if (filtered.isEmpty()) {
            llEmpty.visibility = View.VISIBLE
            rvOrders.visibility = View.GONE
        } else {
            llEmpty.visibility = View.GONE
            rvOrders.visibility = View.VISIBLE
            // A new adapter is built on every refresh, holding only this filtered snapshot.
            rvOrders.adapter = OrderAdapter(filtered)
        }
    }

    // 订单表单：打开简化版订单卡片表单（SimpleOrderFormDialog）
    private fun openOrderForm() {
        // 添加订单入口：无设备时直接提示，不打开表单
        if (DeviceRepository.getAll().isEmpty()) {
            // Adding an order needs at least one device, so the user is told why and the form
            // stays closed.
            Toast.makeText(requireContext(), R.string.order_toast_device_required, Toast.LENGTH_SHORT).show()
            return
        }
        // A null id opens the form for a new order.
        SimpleOrderFormDialog.newInstance(null).show(parentFragmentManager, "SimpleOrderFormDialog")
    }

    /**
     * Binds a fixed list; a changed list arrives as a new adapter from refresh.
     */
    private inner class OrderAdapter(private val orders: List<Repair>) :
        RecyclerView.Adapter<OrderHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.widget_order_timeline_item, parent, false)
            return OrderHolder(view)
        }

        override fun onBindViewHolder(holder: OrderHolder, position: Int) =
            holder.bind(orders[position])

        override fun getItemCount() = orders.size
    }

    private inner class OrderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val vDot: View = view.findViewById(R.id.v_timeline_dot)
        private val tvDemoBadge: TextView = view.findViewById(R.id.tv_order_demo_badge)
        private val tvDevice: TextView = view.findViewById(R.id.tv_order_device)
        private val tvStatus: TextView = view.findViewById(R.id.tv_order_status)
        private val tvDate: TextView = view.findViewById(R.id.tv_order_date)
        private val tvCost: TextView = view.findViewById(R.id.tv_order_cost)
        private val tvFault: TextView = view.findViewById(R.id.tv_order_fault)
        private val tvProvider: TextView = view.findViewById(R.id.tv_order_provider)
        private val btnEdit: TextView = view.findViewById(R.id.btn_order_edit)
        private val btnDelete: TextView = view.findViewById(R.id.btn_order_delete)

        fun bind(order: Repair) {
            // An order whose device no longer exists shows a deleted-device label instead of a
            // name.
            val deviceName = DeviceRepository.findById(order.deviceId)?.name
                ?: getString(R.string.repair_card_device_deleted)

            tvDevice.text = deviceName
            // The badge appears only for records the demo seeder reports as its own.
            tvDemoBadge.visibility = if (DemoSeedInitializer.isDemoRecord(order.id)) View.VISIBLE else View.GONE
            tvStatus.text = order.status
            tvDate.text = order.repairDate
            tvCost.text = getString(R.string.order_card_cost_fmt, String.format(Locale.getDefault(), "%.0f", order.cost))
            // Blank fault and provider fields show placeholder text so the card never has empty
            // rows.
            tvFault.text = if (order.faultDesc.isBlank()) getString(R.string.order_card_fault_empty) else order.faultDesc
            tvProvider.text = if (order.serviceProvider.isBlank())
                getString(R.string.order_card_provider_empty)
            else
                getString(R.string.order_card_provider_fmt, order.serviceProvider)

            // 按状态文字匹配 Chip 颜色
            val (bgRes, txtRes) = when (order.status) {
                Repair.STATUS_PENDING -> R.drawable.bg_tag_status_pending to R.color.text_primary
                Repair.STATUS_REPAIRING -> R.drawable.bg_tag_status_repairing to R.color.primary_dark
                Repair.STATUS_DONE -> R.drawable.bg_tag_status_done to R.color.white
                Repair.STATUS_CANCELLED -> R.drawable.bg_tag_status_cancelled to R.color.error
                else -> R.drawable.bg_tag_status_pending to R.color.text_primary
            }
            // A status outside the four known values falls back to the pending style.
            tvStatus.setBackgroundResource(bgRes)
            tvStatus.setTextColor(requireContext().getColor(txtRes))

            // 时间轴小圆点也按状态变色
            val dotRes = when (order.status) {
                Repair.STATUS_REPAIRING -> R.drawable.bg_timeline_dot_inprogress
                Repair.STATUS_DONE -> R.drawable.bg_timeline_dot_done
                Repair.STATUS_CANCELLED -> R.drawable.bg_timeline_dot_cancelled
                else -> R.drawable.bg_timeline_dot_active
            }
            // Pending and any unknown status share the active dot.
            vDot.setBackgroundResource(dotRes)

            // 编辑按钮：打开简化版订单卡片表单
            btnEdit.setOnClickListener {
                // Passing the order id opens the form on this existing order.
                SimpleOrderFormDialog.newInstance(order.id).show(parentFragmentManager, "SimpleOrderFormDialog")
            }
            btnDelete.setOnClickListener {
                // Deletion waits for confirmation; cancelling closes the dialog and leaves the
                // order in place.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.order_delete_confirm_title)
                    .setMessage(R.string.order_delete_confirm_message)
                    .setPositiveButton(R.string.order_delete_confirm) { _, _ ->
                        RepairRepository.delete(order.id)
                        Toast.makeText(requireContext(), R.string.order_deleted_toast, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.order_delete_cancel, null)
                    .show()
            }
            // 点击卡片：同样打开简化版订单卡片表单
            itemView.setOnClickListener {
                // Tapping anywhere on the card opens the same form as the edit button.
                SimpleOrderFormDialog.newInstance(order.id).show(parentFragmentManager, "SimpleOrderFormDialog")
            }
        }
    }

}
