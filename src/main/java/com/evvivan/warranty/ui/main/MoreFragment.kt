/*
 * Builds the "more" tab as three lists of rows (data, general, about): each row comes from
 * makeListItem, rows are separated by makeDivider, and tapping a row opens a management dialog,
 * exports to the clipboard, clears data, or launches a web page or the support screen.
 * onViewCreated fills the three sections and keeps references to the four rows whose summary text
 * depends on repository state. It then subscribes one shared refreshListener to seven
 * repositories, and onDestroyView removes that same listener from all seven. refresh rewrites the
 * four summaries from current counts and demo state. It runs when a repository notifies, when
 * refreshForDemoChange is called, and directly after demo data is cleared.
 */
package com.evvivan.warranty.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.evvivan.warranty.R
import com.evvivan.warranty.config.AppConfig
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.data.repo.TagRepository
import com.evvivan.warranty.ui.contact.ContactSupportActivity
import com.evvivan.warranty.ui.webview.WebViewActivity
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import com.evvivan.warranty.ui.widget.TabUi
import com.evvivan.warranty.util.TextExporter

/**
 * 更多 Tab：简单列表 UI
 * 分区：数据 → 通用 → 关于
 * bg_tab_more 背景
 */
class MoreFragment : Fragment(), DemoRefreshable {

    /**
     * Banner found in onViewCreated. It stays null until then, so refresh reaches it only through
     * a safe call.
     */
    private var demoBanner: DemoNoticeBanner? = null

    // 各分区容器
    private lateinit var llData: LinearLayout
    private lateinit var llGeneral: LinearLayout
    private lateinit var llAbout: LinearLayout

    /**
     * Summary views of the rows whose text follows the data. Each is taken from its inflated row
     * in onViewCreated and rewritten by refresh; the safe calls in refresh skip any that are still
     * null.
     */
    private var tvCatSummary: TextView? = null
    private var tvRoomSummary: TextView? = null
    private var tvExportSummary: TextView? = null
    private var tvClearDemoSummary: TextView? = null

    /**
     * Stored once as a property so the same function object is passed to every observe and
     * unobserve call; writing the lambda inline at each call would create a different object each
     * time.
     */
    private val refreshListener: () -> Unit = { refresh() }

    // ── 生命周期 ─────────────────────────────────────────────────

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TabUi.inflateWithBackground(inflater, container, R.layout.fragment_more, R.drawable.bg_tab_more)

    /**
     * Order matters here: the section containers and the four summary views must be assigned
     * before the observers are registered and refresh runs, because refresh writes into those
     * views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabUi.bindMainTab(
            view,
            R.drawable.img_tab_promo_more,
            R.string.tab_promo_more_title,
            R.string.tab_promo_more_subtitle
        )

        // The findViewById results are assigned to lateinit fields, so these IDs must exist in
        // fragment_more or later access fails.
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        llData = view.findViewById(R.id.ll_section_data)
        llGeneral = view.findViewById(R.id.ll_section_general)
        llAbout = view.findViewById(R.id.ll_section_about)

        // ── 设置各分区标题 ──────────────────────────────────────────
        view.findViewById<LinearLayout>(R.id.section_data)
            .findViewById<TextView>(R.id.tv_section_header)
            .text = getString(R.string.more_section_data)

        view.findViewById<LinearLayout>(R.id.section_general)
            .findViewById<TextView>(R.id.tv_section_header)
            .text = getString(R.string.more_section_general)

        view.findViewById<LinearLayout>(R.id.section_about)
            .findViewById<TextView>(R.id.tv_section_header)
            .text = getString(R.string.more_section_about)

        // ── 分区1：数据 ─────────────────────────────────────────────
        llData.removeAllViews()

        // Each section is cleared before rows are added, so a recreated view rebuilds its rows
        // rather than appending duplicates. The room row starts with the current room count, for
        // example 4 rooms gives the formatted summary with 4.
        llData.addView(
            makeListItem(R.drawable.ic_overview_home, getString(R.string.more_room_manage),
                getString(R.string.more_room_summary_fmt, TagRepository.rooms.size)) { showRoomManage() }.also {
                // Keep this row's summary view so refresh can update the room count later without
                // rebuilding the row.
                tvRoomSummary = it.findViewById(R.id.tv_more_summary)
            }
        )
        llData.addView(makeDivider())

        llData.addView(
            makeListItem(R.drawable.ic_tab_devices, getString(R.string.more_cat_manage),
                getString(R.string.more_cat_summary_fmt, TagRepository.categories.size)) { showCatManage() }.also {
                // Same pattern for categories: the count shown at build time is replaced on each
                // refresh.
                tvCatSummary = it.findViewById(R.id.tv_more_summary)
            }
        )
        llData.addView(makeDivider())

        // The export row starts with a static summary, but refresh immediately replaces it with
        // device, order and inspection counts.
        llData.addView(
            makeListItem(R.drawable.ic_repairs_tag, getString(R.string.more_export),
                getString(R.string.more_export_summary)) { doExport() }.also {
                tvExportSummary = it.findViewById(R.id.tv_more_summary)
            }
        )
        llData.addView(makeDivider())

        // The clear-demo row's summary picks between the active and empty strings from
        // hasActiveDemoData, the same test refresh repeats later. No divider follows it because it
        // is the last row in the section.
        llData.addView(
            makeListItem(
                R.drawable.ic_close,
                getString(R.string.more_clear_demo_data),
                if (DemoSeedInitializer.hasActiveDemoData()) {
                    getString(R.string.more_clear_demo_summary_active)
                } else {
                    getString(R.string.more_clear_demo_summary_empty)
                }
            ) { clearDemoDataFromSettings() }.also {
                tvClearDemoSummary = it.findViewById(R.id.tv_more_summary)
            }
        )

        // ── 分区2：通用 ─────────────────────────────────────────────
        llGeneral.removeAllViews()

        // The general section's rows pass no summary, so their summary line is hidden by
        // makeListItem.
        llGeneral.addView(
            makeListItem(R.drawable.ic_overview_shield, getString(R.string.more_privacy)) { openPrivacyPolicy() }
        )
        llGeneral.addView(makeDivider())

        llGeneral.addView(
            makeListItem(R.drawable.ic_overview_check, getString(R.string.more_user_agreement)) { openUserAgreement() }
        )
        llGeneral.addView(makeDivider())

        // isDanger tints both the icon and the title with the error colour, marking the row that
        // wipes all data.
        llGeneral.addView(
            makeListItem(R.drawable.ic_delete, getString(R.string.more_clear_data),
                getString(R.string.more_clear_summary), isDanger = true) { showClearConfirm() }
        )

        // ── 分区3：关于 ─────────────────────────────────────────────
        llAbout.removeAllViews()

        // Falls back to "1.0" both when versionName is null and when the package lookup throws, so
        // the version row always has text.
        val versionName = try {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) { "1.0" }

        // The row shows the name with a "v" prefix (for example "2.3.1" becomes "v2.3.1"), and the
        // bare name is passed to the about dialog.
        llAbout.addView(
            makeListItem(R.drawable.ic_settings_gear, getString(R.string.more_version),
                "v$versionName") { showAboutDialog(versionName) }
        )
        llAbout.addView(makeDivider())

        llAbout.addView(
            makeListItem(R.drawable.ic_overview_home, getString(R.string.more_about_us),
                getString(R.string.more_about_us_summary)) {
                // Opens an in-app web page whose title is this row's own label.
                WebViewActivity.start(requireContext(), AppConfig.ABOUT_US_URL, getString(R.string.more_about_us))
            }
        )
        llAbout.addView(makeDivider())

        llAbout.addView(
            makeListItem(R.drawable.ic_tab_order, getString(R.string.more_business_coop),
                getString(R.string.more_business_coop_summary)) {
                WebViewActivity.start(requireContext(), AppConfig.BUSINESS_COOPERATION_URL, getString(R.string.more_business_coop))
            }
        )
        llAbout.addView(makeDivider())

        llAbout.addView(
            makeListItem(R.drawable.ic_overview_shield, getString(R.string.more_support_hotline),
                getString(R.string.more_support_hotline_summary)) {
                // When the host is MainActivity, support is delegated to its openBrandSupport; any
                // other host gets ContactSupportActivity started directly.
                val host = activity as? MainActivity
                if (host != null) {
                    host.openBrandSupport()
                } else {
                    startActivity(Intent(requireContext(), ContactSupportActivity::class.java))
                }
            }
        )

        // Every repository whose data feeds a summary, plus the demo seeder, gets the same
        // listener, so any change among them re-runs refresh.
        TagRepository.observe(refreshListener)
        DeviceRepository.observe(refreshListener)
        RepairRepository.observe(refreshListener)
        InspectionRepository.observe(refreshListener)
        ConsumableRepository.observe(refreshListener)
        InspectionArchiveRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        // One immediate refresh syncs the summaries with data that may have changed between
        // building the rows and registering the listeners.
        refresh()
    }

    /**
     * Unsubscribes from the same seven sources registered in onViewCreated, before the view is
     * torn down, so notifications stop reaching a fragment without a view.
     */
    override fun onDestroyView() {
        TagRepository.unobserve(refreshListener)
        DeviceRepository.unobserve(refreshListener)
        RepairRepository.unobserve(refreshListener)
        InspectionRepository.unobserve(refreshListener)
        ConsumableRepository.unobserve(refreshListener)
        InspectionArchiveRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    /**
     * Entry point from DemoRefreshable, letting a host ask this tab to redraw after demo data
     * changes.
     */
    override fun refreshForDemoChange() {
        refresh()
    }

    private fun refresh() {
        // Returns early when there is no view, for example when refreshForDemoChange is called
        // before onCreateView or after onDestroyView, because the rows being updated only exist
        // with the view.
        if (view == null) return
        demoBanner?.refreshVisibility()

        // 更新各列表项的摘要
        tvRoomSummary?.text = getString(R.string.more_room_summary_fmt, TagRepository.rooms.size)
        tvCatSummary?.text = getString(R.string.more_cat_summary_fmt, TagRepository.categories.size)
        // Devices come from countAll, while orders and inspections use the size of each
        // repository's full list.
        val deviceCount = DeviceRepository.countAll()
        val orderCount = RepairRepository.getAll().size
        val inspectionCount = InspectionRepository.getAll().size
        // With 5 devices, 2 orders and 1 inspection this reads "共 5 台设备 · 2 条工单 · 1 项巡检".
        tvExportSummary?.text = "共 $deviceCount 台设备 · $orderCount 条工单 · $inspectionCount 项巡检"
        tvClearDemoSummary?.text = if (DemoSeedInitializer.hasActiveDemoData()) {
            getString(R.string.more_clear_demo_summary_active)
        } else {
            getString(R.string.more_clear_demo_summary_empty)
        }
    }

    // ── Helper：构建列表项 ──────────────────────────────────────────

    private fun makeListItem(
        iconRes: Int,
        title: String,
        summary: String? = null,
        isDanger: Boolean = false,
        onClick: () -> Unit,
    ): View {
        // Each row is a fresh inflation of the list-item layout; the caller adds it to a section
        // and may keep its summary view.
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.widget_more_list_item, null)
        // Icon and title lookups are null-safe, so a layout without them still yields a row;
        // danger rows get the error colour on both.
        v.findViewById<ImageView>(R.id.iv_more_icon)?.apply {
            setImageResource(iconRes)
            if (isDanger) setColorFilter(requireContext().getColor(R.color.error))
        }
        v.findViewById<TextView>(R.id.tv_more_title)?.apply {
            text = title
            if (isDanger) setTextColor(requireContext().getColor(R.color.error))
        }
        val tvSum = v.findViewById<TextView>(R.id.tv_more_summary)
        // A null summary hides the summary view entirely, so the title sits alone rather than
        // above an empty line.
        if (summary != null) {
            tvSum.text = summary
            tvSum.visibility = View.VISIBLE
        } else {
            tvSum.visibility = View.GONE
        }
        // The whole row is the click target; the lambda runs the caller's action unchanged.
        v.setOnClickListener { onClick() }
        return v
    }

    /**
     * A divider is a plain full-width view one pixel high, filled with the divider colour.
     */
    private fun makeDivider(): View = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(requireContext().getColor(R.color.divider))
    }

    // ── 房间管理 ─────────────────────────────────────────────────

    private fun showRoomManage() {
        // Labels are built by index: positions that isDefaultRoom reports as default get the
        // default suffix, and all others are marked deletable.
        val rooms = TagRepository.rooms
        val items = rooms.mapIndexed { i, r ->
            if (TagRepository.isDefaultRoom(i)) "$r（默认）" else "$r（点击可删除）"
        }.toTypedArray()

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_room_manage)
            .setItems(items) { _, which ->
                if (!TagRepository.isDefaultRoom(which)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("删除房间")
                        .setMessage("确定删除「${rooms[which]}」？")
                        .setPositiveButton(R.string.common_confirm) { _, _ ->
                            TagRepository.removeRoom(which)
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton(R.string.common_cancel, null)
                        .show()
                } else {
                    // Tapping a default room only shows a toast, and no dialog follows.
                    Toast.makeText(requireContext(), "默认房间不可删除", Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton(R.string.more_action_add) { _, _ ->
                val hint = getString(R.string.more_input_room_hint)
                // New names go through showAddInput, so addRoom only receives trimmed, non-empty
                // text. A false result shows the duplicate toast.
                showAddInput(hint) { name ->
                    if (TagRepository.addRoom(name)) {
                        Toast.makeText(requireContext(), R.string.more_toast_room_added, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), R.string.more_toast_room_duplicate, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ── 品类管理 ─────────────────────────────────────────────────

    private fun showCatManage() {
        // Mirrors showRoomManage for categories: labels come from isDefaultCategory by index, and
        // deletion and adding follow the same paths.
        val cats = TagRepository.categories
        val items = cats.mapIndexed { i, c ->
            if (TagRepository.isDefaultCategory(i)) "$c（默认）" else "$c（点击可删除）"
        }.toTypedArray()

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_cat_manage)
            .setItems(items) { _, which ->
                if (!TagRepository.isDefaultCategory(which)) {
                    // Deleting needs a second confirmation; removal is by the tapped index in
                    // cats.
                    AlertDialog.Builder(requireContext())
                        .setTitle("删除品类")
                        .setMessage("确定删除「${cats[which]}」？")
                        .setPositiveButton(R.string.common_confirm) { _, _ ->
                            TagRepository.removeCategory(which)
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton(R.string.common_cancel, null)
                        .show()
                } else {
                    Toast.makeText(requireContext(), "默认品类不可删除", Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton(R.string.more_action_add) { _, _ ->
                val hint = getString(R.string.more_input_cat_hint)
                // addCategory returning false shows the duplicate-category toast instead of the
                // added one.
                showAddInput(hint) { name ->
                    if (TagRepository.addCategory(name)) {
                        Toast.makeText(requireContext(), R.string.more_toast_cat_added, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), R.string.more_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ── 通用 Add input 对话框 ──────────────────────────────────────

    private fun showAddInput(hint: String, onConfirm: (String) -> Unit) {
        // A bare EditText carrying the caller's hint is the dialog's only content.
        val et = EditText(requireContext()).apply { this.hint = hint }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_action_add)
            .setView(et)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val text = et.text.toString().trim()
                if (text.isNotEmpty()) {
                    onConfirm(text)
                } else {
                    Toast.makeText(requireContext(), R.string.more_toast_empty_input, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ── 导出 ─────────────────────────────────────────────────────

    private fun doExport() {
        // The export text is copied to the clipboard as soon as the row is tapped, before the
        // dialog appears. The dialog's copy button puts the same text on the clipboard again.
        val text = TextExporter.export()
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("星禾家电保修导出数据", text))
        Toast.makeText(requireContext(), R.string.more_toast_exported, Toast.LENGTH_SHORT).show()

        // Selectable text lets the user copy part of the export; the padding values are in raw
        // pixels.
        val tv = TextView(requireContext()).apply {
            this.text = text
            textSize = 12f
            setTextColor(requireContext().getColor(R.color.text_primary))
            setTextIsSelectable(true)
            setPadding(40, 24, 40, 24)
        }
        // Wrapping the text in a ScrollView lets long exports scroll inside the dialog.
        val sv = ScrollView(requireContext()).apply { addView(tv) }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_export)
            .setView(sv)
            .setPositiveButton(R.string.more_action_copy) { _, _ ->
                cm.setPrimaryClip(ClipData.newPlainText("星禾家电保修导出数据", text))
                Toast.makeText(requireContext(), R.string.more_toast_copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_confirm, null)
            .show()
    }

    // ── 关于 ─────────────────────────────────────────────────────

    private fun showAboutDialog(versionName: String) {
        // The message is the formatted version line, a blank line, then the description.
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.app_name))
            .setMessage(
                getString(R.string.more_about_version_fmt, versionName) + "\n\n" +
                getString(R.string.more_about_desc)
            )
            .setPositiveButton(R.string.common_confirm, null)
            .show()
    }

    /**
     * Opens the privacy policy in the in-app web view, titled with the privacy policy string.
     */
    private fun openPrivacyPolicy() {
        val title = getString(R.string.privacy_policy_title)
        WebViewActivity.start(
            requireContext(),
            AppConfig.PRIVACY_POLICY_URL,
            title
        )
    }

    /**
     * Same as openPrivacyPolicy, but for the user agreement page and title.
     */
    private fun openUserAgreement() {
        val title = getString(R.string.user_agreement_title)
        WebViewActivity.start(
            requireContext(),
            AppConfig.USER_AGREEMENT_URL,
            title
        )
    }

    /**
     * With no active demo data this only shows the none toast. Otherwise it clears the demo data
     * and reports how many records were deleted.
     */
    private fun clearDemoDataFromSettings() {
        if (!DemoSeedInitializer.hasActiveDemoData()) {
            Toast.makeText(requireContext(), R.string.demo_clear_none_toast, Toast.LENGTH_SHORT).show()
            return
        }
        val deleted = DemoSeedInitializer.clearDemoData()
        // A positive count, for example 12, fills the success message; a count of 0 falls back to
        // the none toast.
        val msg = if (deleted > 0) getString(R.string.demo_clear_success_toast, deleted) else getString(R.string.demo_clear_none_toast)
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        // refresh is called directly so the summaries change at once, then the host activity is
        // notified through a nullable context.
        refresh()
        DemoNoticeBanner.notifyHostActivity(context)
    }

    // ── 清空所有数据确认对话框 ─────────────────────────────────────────

    private fun showClearConfirm() {
        // Confirming clears all data together with the demo flag, then resets rooms and categories
        // to their defaults. Nothing here calls refresh, so the summaries change only through the
        // registered listeners.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.more_dialog_clear_title)
            .setMessage(R.string.more_dialog_clear_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                DemoSeedInitializer.clearAllDataAndFlag()
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.more_toast_cleared, Toast.LENGTH_SHORT).show()
                DemoNoticeBanner.notifyHostActivity(context)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
