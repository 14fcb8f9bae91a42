/*
 * Repair orders page of the service tab (OrderCenterFragment / OrderFragment, SimpleOrderFormDialog):
 * count and total cost, status chips, adding through the form with its device, date and status
 * pickers (a device required; no device at all refuses the form), editing, deleting after
 * confirming.
 */
package com.evvivan.warranty.ui.main

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs at TALL_SCREEN so that rv_orders lays out both seeded cards below the page's other content,
 * which lets cards() count them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class OrderFragmentTest {

    /**
     * Each test starts from freshApp(), and every assertion below counts on the two orders
     * totalling ¥180 that it leaves.
     */
    @Before fun setUp() { freshApp() }

    /**
     * Opens the service tab on host tab 1 and returns the screen together with the root view of
     * its OrderCenterFragment; page() throws when that fragment is missing or appears more than
     * once.
     */
    private fun open(): Pair<ServiceHubScreen, View> =
        ServiceHubScreen(1).let { it to it.page<OrderCenterFragment>().requireView() }

    /**
     * Device names of the order cards currently shown in rv_orders, in layout order; cards that
     * are not laid out are not counted.
     */
    private fun cards(page: View) = textsOf(page.findViewById(R.id.rv_orders), R.id.tv_order_device)
    /**
     * Returns [count text, cost text], read from the page header rather than from the cards.
     */
    private fun summary(page: View) = listOf(R.id.tv_order_total, R.id.tv_order_cost).map { page.findViewById<TextView>(it).text.toString() }

    /**
     * Opens the picker behind a form label and taps the entry in the newest AlertDialog whose text
     * is exactly item; the layout() call lets the form show the chosen value before the caller
     * reads it.
     */
    private fun pick(s: ServiceHubScreen, label: View, item: String) {
        s.click(label)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOf(item))
        s.layout()
    }

    @Test
    fun showsCountAndCostAndFiltersByStatus() {
        val (s, page) = open()
        assertEquals(listOf("共 2 条工单", "累计花费 ¥180"), summary(page))
        // The cards are sorted here because this test checks only which devices appear, not their
        // order.
        assertEquals(listOf("厨房海尔双门冰箱", "阳台美的滚筒洗衣机"), cards(page).sorted())
        // The chips are 全部 followed by every status in Repair.STATUSES, in that order.
        assertEquals(listOf("全部") + Repair.STATUSES, shownTexts(page.findViewById(R.id.ll_order_filter_chips)))
        // Filtering to 待处理 keeps only the fridge order, yet the header still counts both orders
        // and their full cost.
        s.tapText(page.findViewById(R.id.ll_order_filter_chips), "待处理")
        assertEquals(listOf("厨房海尔双门冰箱"), cards(page))
        assertEquals(listOf("共 2 条工单", "累计花费 ¥180"), summary(page))
        s.tapText(page.findViewById(R.id.ll_order_filter_chips), "维修中")
        // No seeded order has the status 维修中, so the empty state replaces the list entirely.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_order_empty).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.rv_orders).visibility)
        s.tapText(page.findViewById(R.id.ll_order_filter_chips), "全部")
        assertEquals(2, cards(page).size)
    }

    @Test
    fun addsEditsAndDeletesThroughTheForm() {
        val (s, page) = open()
        s.click(page.findViewById(R.id.btn_order_add))
        var form = s.sheet(FORM)!!.requireView()
        // A new form's date starts at today, formatted with the same pattern and default locale as
        // here.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertEquals(today, form.findViewById<TextView>(R.id.tv_so_date).text)
        // Saving before a device is chosen is refused with a toast and the form stays open, so the
        // same form view is used below.
        s.click(form.findViewById(R.id.btn_so_save))
        assertEquals("请选择关联设备", ShadowToast.getTextOfLatestToast())

        pick(s, form.findViewById(R.id.tv_so_device), "客厅格力变频空调")
        pick(s, form.findViewById(R.id.tv_so_status), "维修中")
        s.click(form.findViewById(R.id.tv_so_date))
        val picker = s.latestDialog() as DatePickerDialog
        // DatePicker months are zero-based: month 2 is March, which gives 2024-03-05.
        picker.updateDate(2024, 2, 5)
        s.click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(listOf("客厅格力变频空调", "2024-03-05", "维修中"),
            listOf(R.id.tv_so_device, R.id.tv_so_date, R.id.tv_so_status).map { form.findViewById<TextView>(it).text.toString() })
        form.findViewById<EditText>(R.id.et_so_cost).setText("45.5")
        // Surrounding spaces are dropped on save, which is why the lookup below matches 不制冷
        // exactly.
        form.findViewById<EditText>(R.id.et_so_fault).setText(" 不制冷 ")
        s.click(form.findViewById(R.id.btn_so_save))
        assertEquals("工单已保存", ShadowToast.getTextOfLatestToast())
        assertNull(s.sheet(FORM))
        val added = RepairRepository.getAll().single { it.faultDesc == "不制冷" }
        val ac = DeviceRepository.getAll().single { it.name == "客厅格力变频空调" }
        assertEquals(listOf(ac.id, "2024-03-05", "维修中", "45.5"),
            listOf(added.deviceId, added.repairDate, added.status, added.cost.toString()))
        // 180 + 45.5 = 225.5, which the header shows as ¥226.
        assertEquals(listOf("共 3 条工单", "累计花费 ¥226"), summary(page))

        // The only pending order is the fridge one, as the filter check above showed.
        val pending = RepairRepository.getAll().single { it.status == "待处理" }
        s.click(cardOf(page, "厨房海尔双门冰箱").findViewById(R.id.btn_order_edit))
        form = s.sheet(FORM)!!.requireView()
        // Editing prefills the device and the status, and this order's cost field is empty.
        assertEquals(listOf("厨房海尔双门冰箱", "待处理", ""),
            listOf(R.id.tv_so_device, R.id.tv_so_status, R.id.et_so_cost).map { form.findViewById<TextView>(it).text.toString() })
        pick(s, form.findViewById(R.id.tv_so_status), "已完成")
        form.findViewById<EditText>(R.id.et_so_cost).setText("260")
        s.click(form.findViewById(R.id.btn_so_save))
        val edited = RepairRepository.findById(pending.id)!!
        // Status and cost change, while the fault description, left untouched in the form, keeps
        // its stored text.
        assertEquals(listOf("已完成", "260.0", "冷藏室右下角门封条闭合略松"), listOf(edited.status, edited.cost.toString(), edited.faultDesc))
        // If the earlier empty cost counted as 0, then 225.5 + 260 = 485.5, which the header shows
        // rounded as ¥486.
        assertEquals(listOf("共 3 条工单", "累计花费 ¥486"), summary(page))
        // saved again with the cost field untouched, the cost stays as it was
        s.click(cardOf(page, "客厅格力变频空调").findViewById(R.id.btn_order_edit))
        s.click(s.sheet(FORM)!!.requireView().findViewById(R.id.btn_so_save))
        assertEquals(45.5, RepairRepository.findById(added.id)!!.cost, 0.0)

        s.click(cardOf(page, "客厅格力变频空调").findViewById(R.id.btn_order_delete))
        // The order is deleted only after the positive button of the confirm dialog is pressed.
        s.click((s.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("工单已删除", ShadowToast.getTextOfLatestToast())
        assertNull(RepairRepository.findById(added.id))
        // 485.5 − 45.5 = 440, and the count is back to two orders.
        assertEquals(listOf("共 2 条工单", "累计花费 ¥440"), summary(page))
    }

    @Test
    fun withoutDevicesTheFormIsRefused() {
        val (s, page) = open()
        // Devices are cleared after the page is already open, and layout() rebinds the page.
        DeviceRepository.clearAll()
        s.layout()
        // Orders are kept without their devices, and each card shows the placeholder name instead
        // of a device name.
        assertEquals(List(2) { "（已删除设备）" }, cards(page))
        // With no device to choose, the add button only shows a toast and no form sheet opens.
        s.click(page.findViewById(R.id.btn_order_add))
        assertEquals("请先添加设备，再登记维修工单", ShadowToast.getTextOfLatestToast())
        assertNull(s.sheet(FORM))
    }

    /**
     * Finds the first shown TextView whose text is exactly device and climbs up to its
     * RecyclerView row, so the edit and delete buttons are looked up within that card only.
     */
    private fun cardOf(page: View, device: String) = rowOf(viewWithText(page.findViewById(R.id.rv_orders), device))

    /**
     * Tag under which the page opens its form in the hub's child fragment manager; sheet() returns
     * the form only while its dialog is showing.
     */
    private companion object { const val FORM = "SimpleOrderFormDialog" }
}
