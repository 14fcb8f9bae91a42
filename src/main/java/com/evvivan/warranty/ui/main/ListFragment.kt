/*
 * Shows the device warranty list: a search box, status and room filter chips, and a RecyclerView
 * of devices grouped under collapsible room headers. Search text, the chosen status or room and
 * the set of expanded groups are held in the fragment. Every change to them, and every call of
 * refreshListener from the sources it is registered with, ends in refresh(). refresh() filters
 * DeviceRepository.getAll() and builds a fresh DeviceGroupAdapter, which flattens the groups into
 * header and device rows and reads expandedGroups directly, so expansion outlives each rebuilt
 * adapter. Device rows open SimpleDeviceFormDialog for editing and ask for confirmation through an
 * AlertDialog before deleting.
 */
package com.evvivan.warranty.ui.main

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.WarrantyStatus
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.TagRepository
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import com.evvivan.warranty.ui.widget.TabUi

/**
 * Implements DemoRefreshable so a host can force a re-render through refreshForDemoChange, which
 * does the same work as refreshListener.
 */
class ListFragment : Fragment(), DemoRefreshable {

    /**
     * Always stored trimmed. An empty string means no text filter, and any non-empty value forces
     * every room group open in the adapter.
     */
    private var searchKeyword: String = ""
    /**
     * A null value means all statuses. It is the same null that the "all" chip carries, so the
     * chip comparison in renderFilterChips matches it directly.
     */
    private var selectedStatusFilter: WarrantyStatus? = null
    /**
     * An empty string means no room filter. A non-empty value is compared for exact equality
     * against Device.room.
     */
    private var selectedRoomFilter: String = ""
    /**
     * Holds room names plus the special key __ungrouped__ for devices without a room. It lives in
     * the fragment, not the adapter, so it survives the new adapter that each refresh() creates.
     */
    private val expandedGroups = mutableSetOf<String>()
    /** Set by the first tap on a group header; from then on the first room no longer opens by default. */
    private var groupsToggled = false

    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var llFilterChips: LinearLayout
    private lateinit var rvList: RecyclerView
    private lateinit var llEmpty: View
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptyDesc: TextView
    private lateinit var btnRestoreDemo: TextView
    private lateinit var fabAdd: View

    /**
     * Held in one field so the identical function object is passed to observe in onViewCreated and
     * to unobserve in onDestroyView. Chips are re-rendered first because the room list from
     * TagRepository may have changed.
     */
    private val refreshListener: () -> Unit = {
        renderFilterChips()
        refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = TabUi.inflateWithBackground(
        inflater, container, R.layout.fragment_list, R.drawable.bg_tab_list
    )

    /**
     * Views must be bound before the listeners below can run, and the observers are registered
     * only after the first chip render. The final refresh() fills the list once without waiting
     * for any notification.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabUi.bindMainTab(
            view,
            R.drawable.img_tab_promo_list,
            R.string.tab_promo_list_title,
            R.string.tab_promo_list_subtitle
        )

        etSearch = view.findViewById(R.id.et_list_search)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        ivClearSearch = view.findViewById(R.id.iv_search_clear)
        llFilterChips = view.findViewById(R.id.ll_list_filter_chips)
        rvList = view.findViewById(R.id.rv_list)
        llEmpty = view.findViewById(R.id.ll_list_empty)
        tvEmptyTitle = view.findViewById(R.id.tv_list_empty_title)
        tvEmptyDesc = view.findViewById(R.id.tv_list_empty_desc)
        btnRestoreDemo = view.findViewById(R.id.btn_list_restore_demo)
        fabAdd = view.findViewById(R.id.fab_list_add)

        rvList.layoutManager = LinearLayoutManager(requireContext())

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimming means a search for "  tv " filters on "tv", and input made only of
                // spaces behaves like an empty box.
                searchKeyword = s?.toString()?.trim() ?: ""
                ivClearSearch.visibility = if (searchKeyword.isEmpty()) View.GONE else View.VISIBLE
                refresh()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ivClearSearch.setOnClickListener {
            // Does not touch searchKeyword directly; setText fires afterTextChanged, which clears
            // the keyword, hides this icon and refreshes.
            etSearch.setText("")
        }

        fabAdd.setOnClickListener { openDeviceForm() }

        btnRestoreDemo.setOnClickListener {
            // After restoring, the host activity is notified through DemoNoticeBanner, and the
            // toast confirms the action to the user.
            DemoSeedInitializer.restoreDemoData()
            Toast.makeText(requireContext(), R.string.list_restore_demo_toast, Toast.LENGTH_SHORT).show()
            DemoNoticeBanner.notifyHostActivity(context)
        }

        renderFilterChips()
        DeviceRepository.observe(refreshListener)
        TagRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        refresh()
    }

    /**
     * Unregisters the same refreshListener instances that onViewCreated registered, before the
     * view hierarchy is torn down.
     */
    override fun onDestroyView() {
        DeviceRepository.unobserve(refreshListener)
        TagRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    override fun refreshForDemoChange() {
        renderFilterChips()
        refresh()
    }

    // ========== 渲染 ==========

    private fun renderFilterChips() {
        // Returns early when the fragment has no view, so a call outside the view's lifetime does
        // not reach the lateinit views.
        if (view == null) return
        // Chips are rebuilt from scratch on every render, because each chip's background and
        // colour depend on the current selection.
        llFilterChips.removeAllViews()
        val ctx = requireContext()
        // 状态过滤
        val statuses = listOf(
            null to getString(R.string.list_filter_status_all),
            WarrantyStatus.ACTIVE to getString(R.string.list_status_active),
            WarrantyStatus.EXPIRING_SOON to getString(R.string.list_status_expiring),
            WarrantyStatus.EXPIRED to getString(R.string.list_status_expired)
        )
        // A status chip shows as selected only while no room is chosen. Picking a room leaves
        // selectedStatusFilter as it was, so that status still narrows refresh() even though no
        // status chip is highlighted.
        statuses.forEach { (status, label) ->
            val selected = selectedStatusFilter == status && selectedRoomFilter.isEmpty()
            llFilterChips.addView(buildFilterChip(ctx, label, selected) {
                // Choosing a status always drops the room filter, then re-renders so the highlight
                // moves to the tapped chip.
                selectedStatusFilter = status
                selectedRoomFilter = ""
                renderFilterChips()
                refresh()
            })
        }
        // 房间过滤
        TagRepository.getRooms().forEach { r ->
            val selected = selectedRoomFilter == r
            llFilterChips.addView(buildFilterChip(ctx, r, selected) {
                // Tapping the room that is already selected clears the room filter. Tapping any
                // other room switches to it.
                selectedRoomFilter = if (selectedRoomFilter == r) "" else r
                renderFilterChips()
                refresh()
            })
        }
    }

    private fun buildFilterChip(
        ctx: Context, label: String, selected: Boolean, onClick: () -> Unit
    ): TextView = TextView(ctx).apply {
        text = label
        textSize = 12f
        // setPadding and marginEnd take raw pixels, so chip spacing varies with screen density.
        setPadding(30, 12, 30, 12)
        setBackgroundResource(if (selected) R.drawable.bg_chip_filter_selected else R.drawable.bg_chip_filter_normal)
        setTextColor(ctx.getColor(if (selected) R.color.primary else R.color.text_secondary))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = 12 }
        setOnClickListener { onClick() }
    }

    private fun refresh() {
        // Has the same early return as renderFilterChips, because repository notifications can
        // arrive after the view has been destroyed.
        if (view == null) return
        demoBanner?.refreshVisibility()
        val all = DeviceRepository.getAll()
        val filtered = all.filter { d ->
            val matchSearch = if (searchKeyword.isEmpty()) true else {
                // Matching ignores case and succeeds if any one of these four fields contains the
                // keyword. For example, "sam" matches a device whose brand is "Samsung".
                d.name.contains(searchKeyword, true)
                    || d.brand.contains(searchKeyword, true)
                    || d.model.contains(searchKeyword, true)
                    || d.serial.contains(searchKeyword, true)
            }
            // The search, status and room filters are ANDed. A device must pass every filter that
            // is set, and a filter that is not set passes everything.
            val matchStatus = selectedStatusFilter == null || d.warrantyStatus() == selectedStatusFilter
            val matchRoom = selectedRoomFilter.isEmpty() || d.room == selectedRoomFilter
            matchSearch && matchStatus && matchRoom
        }

        if (filtered.isEmpty()) {
            rvList.visibility = View.GONE
            llEmpty.visibility = View.VISIBLE
            // The two empty states are told apart by the unfiltered list. Having no devices at all
            // offers the restore-demo button, while devices hidden by filters only show the
            // filtered message.
            if (all.isEmpty()) {
                tvEmptyTitle.setText(R.string.list_empty)
                tvEmptyDesc.setText(R.string.list_empty_desc)
                btnRestoreDemo.visibility = View.VISIBLE
            } else {
                tvEmptyTitle.setText(R.string.list_empty_filtered)
                tvEmptyDesc.setText(R.string.list_empty_filtered_desc)
                btnRestoreDemo.visibility = View.GONE
            }
            return
        }
        rvList.visibility = View.VISIBLE
        llEmpty.visibility = View.GONE

        // toSortedMap orders rooms by natural string order, so the adapter's firstRoom is the
        // alphabetically first room. Devices with a blank room go to the separate ungrouped list.
        val grouped = filtered.filter { it.room.isNotBlank() }.groupBy { it.room }.toSortedMap()
        val ungrouped = filtered.filter { it.room.isBlank() }
        // A new adapter is built on every refresh. Expansion state survives only because it is
        // kept in the fragment's expandedGroups.
        rvList.adapter = DeviceGroupAdapter(grouped, ungrouped)
    }

    fun openAddForm() {
        openDeviceForm()
    }

    private fun openDeviceForm() {
        // Passes null instead of a device id. The device rows pass device.id to the same dialog.
        SimpleDeviceFormDialog.newInstance(null).show(parentFragmentManager, "SimpleDeviceFormDialog")
    }

    // ========== Adapter ==========

    private inner class DeviceGroupAdapter(
        private val grouped: Map<String, List<Device>>,
        private val ungrouped: List<Device>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_HEADER = 0
        private val TYPE_DEVICE = 1

        /**
         * A flat list of header and device rows in display order. Positions in RecyclerView map
         * directly to indexes here.
         */
        private val rows = mutableListOf<ListRow>()

        init { rebuild() }

        private fun rebuild() {
            rows.clear()
            val firstRoom = grouped.keys.firstOrNull()
            for ((room, devices) in grouped) {
                // A group shows its devices if the user expanded it, if it is the first room and
                // no header has been tapped yet, if it is the selected room, or if a search is active.
                val expanded = expandedGroups.contains(room) ||
                        (!groupsToggled && expandedGroups.isEmpty() && room == firstRoom) ||
                        selectedRoomFilter == room ||
                        searchKeyword.isNotEmpty()
                // Records the default expansion of the first room in expandedGroups, so its header
                // arrow, which reads only the set, shows it as open.
                if (!groupsToggled && expandedGroups.isEmpty() && room == firstRoom) expandedGroups.add(room)
                rows.add(ListRow(TYPE_HEADER, room = room, count = devices.size))
                if (expanded) {
                    devices.forEach { rows.add(ListRow(TYPE_DEVICE, device = it)) }
                }
            }
            if (ungrouped.isNotEmpty()) {
                // The ungrouped header carries the localized all-rooms label as its room text.
                // HeaderHolder.bind maps that label back to this key, and this group is never
                // expanded by default.
                val key = "__ungrouped__"
                val anyRoom = getString(R.string.list_filter_all_rooms)
                rows.add(ListRow(TYPE_HEADER, room = anyRoom, count = ungrouped.size))
                if (expandedGroups.contains(key)) {
                    ungrouped.forEach { rows.add(ListRow(TYPE_DEVICE, device = it)) }
                }
            }
        }

        override fun getItemViewType(position: Int): Int = rows[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == TYPE_HEADER) {
                val v = inflater.inflate(R.layout.widget_list_group_header, parent, false)
                return HeaderHolder(v)
            } else {
                val v = inflater.inflate(R.layout.widget_list_device_item, parent, false)
                return DeviceHolder(v)
            }
        }

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // Device rows always carry a device, because rebuild only creates TYPE_DEVICE rows
            // with a device set, so the non-null assertion holds.
            if (row.type == TYPE_HEADER) {
                (holder as HeaderHolder).bind(row)
            } else {
                (holder as DeviceHolder).bind(row.device!!)
            }
        }

        inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle: TextView = view.findViewById(R.id.tv_group_title)
            private val tvCount: TextView = view.findViewById(R.id.tv_group_count)
            private val ivArrow: ImageView = view.findViewById(R.id.iv_group_arrow)

            fun bind(row: ListRow) {
                tvTitle.text = row.room
                tvCount.text = getString(R.string.list_group_format, row.room, row.count)
                val room = row.room ?: return
                // Turns the all-rooms label back into the __ungrouped__ key used by rebuild. Every
                // other header uses its room name as the key.
                val key = if (room == getString(R.string.list_filter_all_rooms)) "__ungrouped__" else room
                val isExpanded = expandedGroups.contains(key)
                // The arrow reflects only expandedGroups, not expansion forced by an active search
                // or a selected room.
                ivArrow.rotation = if (isExpanded) 180f else 0f
                itemView.setOnClickListener {
                    // Toggles the key, then rebuilds rows from the shared set and redraws the
                    // whole list. A header forced open by search stays open after the toggle.
                    if (expandedGroups.contains(key)) expandedGroups.remove(key) else expandedGroups.add(key)
                    groupsToggled = true
                    rebuild()
                    notifyDataSetChanged()
                }
            }
        }

        inner class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val vStatusBar: View = view.findViewById(R.id.v_status_bar)
            private val tvDemoBadge: TextView = view.findViewById(R.id.tv_device_demo_badge)
            private val tvName: TextView = view.findViewById(R.id.tv_device_name)
            private val tvBrand: TextView = view.findViewById(R.id.tv_device_brand)
            private val tvRoom: TextView = view.findViewById(R.id.tv_device_room)
            private val tvCat: TextView = view.findViewById(R.id.tv_device_cat)
            private val tvStatus: TextView = view.findViewById(R.id.tv_device_status)
            private val tvRemaining: TextView = view.findViewById(R.id.tv_device_remaining)
            private val btnEdit: TextView = view.findViewById(R.id.btn_device_edit)
            private val btnDelete: TextView = view.findViewById(R.id.btn_device_delete)

            fun bind(device: Device) {
                tvName.text = device.name
                tvDemoBadge.visibility = if (DemoSeedInitializer.isDemoRecord(device.id)) View.VISIBLE else View.GONE
                // A negative price means the price text is left out. trim removes the stray space
                // when brand or model is empty; a blank brand with model "X1" gives "X1".
                val priceText = if (device.price >= 0.0) " · ${device.priceTagText()}" else ""
                tvBrand.text = "${device.brand} ${device.model}$priceText".trim()
                tvRoom.text = device.room
                tvCat.text = device.category

                // 状态
                val status = device.warrantyStatus()
                tvStatus.text = when (status) {
                    WarrantyStatus.ACTIVE -> getString(R.string.list_status_active)
                    WarrantyStatus.EXPIRING_SOON -> getString(R.string.list_status_expiring)
                    WarrantyStatus.EXPIRED -> getString(R.string.list_status_expired)
                    WarrantyStatus.UNKNOWN -> ""
                }
                // UNKNOWN gets empty text and is hidden, while the status bar below draws it the
                // same way as EXPIRED.
                tvStatus.visibility = if (status == WarrantyStatus.UNKNOWN) View.GONE else View.VISIBLE

                // 剩余天数
                val days = device.daysUntilExpiry()
                tvRemaining.text = when {
                    days == null -> ""
                    // Zero or negative days show as days past expiry, so -3 shows 3 and 0 shows 0.
                    // Below 30 the value shows as days.
                    days <= 0 -> getString(R.string.list_warranty_expired_days, (-days).toInt())
                    days < 30  -> getString(R.string.list_warranty_remaining_days, days.toInt())
                    // Below a year the value is shown in whole 30-day months, cut down rather than
                    // rounded: 45 gives 1 and 359 gives 11. From 365 on it shows whole years, so
                    // 400 gives 1.
                    days < 365 -> getString(R.string.list_warranty_remaining_months, (days / 30).toInt())
                    else       -> getString(R.string.list_warranty_remaining_years, (days / 365).toInt())
                }

                // 状态条颜色
                vStatusBar.setBackgroundResource(
                    when (status) {
                        WarrantyStatus.ACTIVE -> R.drawable.bg_status_bar_active
                        WarrantyStatus.EXPIRING_SOON -> R.drawable.bg_status_bar_warning
                        else -> R.drawable.bg_status_bar_expired
                    }
                )

                // 操作
                btnEdit.setOnClickListener {
                    SimpleDeviceFormDialog.newInstance(device.id)
                        .show(parentFragmentManager, "SimpleDeviceFormDialog")
                }
                btnDelete.setOnClickListener {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.device_delete_confirm_title)
                        .setMessage(getString(R.string.device_delete_confirm_message, device.name))
                        .setPositiveButton(R.string.device_delete_confirm) { _, _ ->
                            DeviceRepository.delete(device.id)
                            // The adapter is not changed here; the row disappears only when
                            // refresh() runs again.
                            Toast.makeText(requireContext(), R.string.device_deleted, Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton(R.string.device_delete_cancel, null)
                        .show()
                }
                itemView.setOnClickListener {
                    SimpleDeviceFormDialog.newInstance(device.id)
                        .show(parentFragmentManager, "SimpleDeviceFormDialog")
                }
            }
        }
    }

    /**
     * Header rows use room and count, while device rows use device. The unused fields keep their
     * defaults.
     */
    private class ListRow(
        val type: Int,
        val room: String? = null,
        val device: Device? = null,
        val count: Int = 0
    )
}
