/*
 * Devices page of the service tab (ListFragment, SimpleDeviceFormDialog): room groups with their
 * counts and expansion, search on name / brand / model / serial, status and room chips, adding and
 * editing through the form with its required fields, and deleting after confirming. The empty
 * state's "restore demo data" is covered in DemoNoticeBannerTest.
 */
package com.evvivan.warranty.ui.main

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvivan.warranty.R
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ListFragmentTest {

    private lateinit var s: ServiceHubScreen
    private lateinit var page: View

    @Before fun setUp() {
        freshApp()
        s = ServiceHubScreen(0)
        page = s.page<ListFragment>().requireView()
    }

    private fun groups() = textsOf(page.findViewById(R.id.rv_list), R.id.tv_group_title)
    private fun devices() = textsOf(page.findViewById(R.id.rv_list), R.id.tv_device_name)
    private fun chip(label: String) = s.tapText(page.findViewById(R.id.ll_list_filter_chips), label)
    /**
     * The search is followed by a layout, so the filtered list rebinds before it is read.
     */
    private fun search(text: String) { page.findViewById<EditText>(R.id.et_list_search).setText(text); s.layout() }

    @Test
    fun groupsByRoomAndNarrowsBySearchAndChips() {
        // The seed data has five rooms with one device each, so there are five headers.
        assertEquals(listOf("卧室", "卫浴", "厨房", "客厅", "阳台"), groups())
        // Only the first group starts expanded, so only its device row is bound.
        assertEquals(listOf("卧室小米空气净化器"), devices())
        assertEquals(List(5) { "共 1 台" }, textsOf(page, R.id.tv_group_count))
        // the first room, open by default, closes on a tap and opens on the next
        s.tapText(page.findViewById(R.id.rv_list), "卧室"); assertTrue(devices().isEmpty())
        s.tapText(page.findViewById(R.id.rv_list), "卧室"); assertEquals(listOf("卧室小米空气净化器"), devices())
        // Opening a second group leaves the first one open, and the rows follow the group order.
        s.tapText(page.findViewById(R.id.rv_list), "客厅")
        assertEquals(listOf("卧室小米空气净化器", "客厅格力变频空调"), devices())
        s.tapText(page.findViewById(R.id.rv_list), "卧室")
        assertEquals(listOf("客厅格力变频空调"), devices())

        // name, brand, model and serial, ignoring case; a search opens every group
        search("净化器"); assertEquals(listOf("卧室小米空气净化器"), devices())
        // The brand text, including its dots, matches whatever its case.
        search("a.o."); assertEquals(listOf("卫浴史密斯电热水器"), devices())
        // Surrounding spaces are trimmed, and the lowercase query matches the model.
        search(" bcd-470 "); assertEquals(listOf("厨房海尔双门冰箱"), devices())
        search("md2023ws"); assertEquals(listOf("阳台美的滚筒洗衣机"), devices())
        search("不存在")
        assertEquals("没有符合条件的设备", page.findViewById<TextView>(R.id.tv_list_empty_title).text)
        // The restore button stays hidden because devices still exist; only the filter is empty.
        assertEquals(View.GONE, page.findViewById<View>(R.id.btn_list_restore_demo).visibility)
        // Clearing the search brings back all five groups.
        s.click(page.findViewById(R.id.iv_search_clear))
        assertEquals(5, groups().size)

        // The status chips act as a single choice: each one replaces the last.
        chip("已过保"); assertEquals(listOf("阳台"), groups())
        chip("即将到期"); assertEquals(listOf("厨房"), groups())
        chip("保修中"); assertEquals(listOf("卧室", "卫浴", "客厅"), groups())
        // a room chip keeps the status, opens its group, and a second tap drops it
        chip("客厅"); assertEquals(listOf("客厅格力变频空调"), devices())
        // A room with no devices under the current status leaves no groups at all.
        chip("书房"); assertTrue(groups().isEmpty())
        chip("书房"); assertEquals(listOf("卧室", "卫浴", "客厅"), groups())
        // "All statuses" removes the status filter; the room chip was already dropped by its
        // second tap.
        chip("全部状态"); assertEquals(5, groups().size)
    }

    @Test
    fun addsEditsAndDeletesThroughTheForm() {
        s.click(page.findViewById(R.id.fab_list_add))
        var form = s.sheet(FORM)!!.requireView()
        assertEquals("添加设备", form.findViewById<TextView>(R.id.tv_sd_dialog_title).text)
        val save = form.findViewById<View>(R.id.btn_sd_save)
        // Saving checks name, room and category in that order and toasts only the first one
        // missing.
        s.click(save); assertEquals("请填写设备名称", ShadowToast.getTextOfLatestToast())
        // The padded name is stored trimmed, as the lookup by the bare name below shows.
        form.findViewById<EditText>(R.id.et_sd_name).setText("  书房投影仪 ")
        s.click(save); assertEquals("请选择房间", ShadowToast.getTextOfLatestToast())
        s.tapText(form.findViewById(R.id.ll_sd_room_chips), "书房")
        s.click(save); assertEquals("请选择品类", ShadowToast.getTextOfLatestToast())
        s.tapText(form.findViewById(R.id.ll_sd_cat_chips), "影音娱乐")
        form.findViewById<EditText>(R.id.et_sd_brand).setText("极米")
        form.findViewById<EditText>(R.id.et_sd_warranty).setText("24")
        s.click(save)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // A successful save dismisses the form.
        assertNull(s.sheet(FORM))
        assertEquals(6, DeviceRepository.countAll())
        val added = DeviceRepository.getAll().single { it.name == "书房投影仪" }
        assertEquals(listOf("书房", "影音娱乐", "极米"), listOf(added.room, added.category, added.brand))
        // A price left empty is stored as -1.0.
        assertEquals(-1.0, added.price, 0.0)
        // The new room gets its own group, which comes first in this ordering.
        assertEquals(listOf("书房", "卧室", "卫浴", "厨房", "客厅", "阳台"), groups())

        search("投影")
        // The search makes sure the new row is bound, and rowOf walks up from its name to the row
        // holding the edit button.
        s.click(rowOf(viewWithText(page, "书房投影仪")).findViewById(R.id.btn_device_edit))
        form = s.sheet(FORM)!!.requireView()
        assertEquals("编辑设备", form.findViewById<TextView>(R.id.tv_sd_dialog_title).text)
        // The stored -1.0 is shown as an empty price field when editing.
        assertEquals("", form.findViewById<EditText>(R.id.et_sd_price).text.toString())
        form.findViewById<EditText>(R.id.et_sd_name).setText("书房激光投影仪")
        form.findViewById<EditText>(R.id.et_sd_price).setText("4999")
        s.click(form.findViewById(R.id.btn_sd_save))
        val edited = DeviceRepository.findById(added.id)!!
        // Fields not touched in the form keep their values.
        assertEquals(listOf("书房激光投影仪", "书房", "影音娱乐", "24"),
            listOf(edited.name, edited.room, edited.category, edited.warrantyMonths.toString()))
        assertEquals(4999.0, edited.price, 0.0)
        // The edit changes the record in place, so the count stays at 6.
        assertEquals(6, DeviceRepository.countAll())
        assertEquals(listOf("书房激光投影仪"), devices())

        val delete = rowOf(viewWithText(page, "书房激光投影仪")).findViewById<View>(R.id.btn_device_delete)
        s.click(delete)
        // The negative button cancels, and nothing is deleted.
        s.click((s.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(6, DeviceRepository.countAll())
        s.click(delete)
        val confirm = s.latestDialog() as AlertDialog
        // The confirm message names the device being deleted.
        assertTrue(shownTexts(confirm.window!!.decorView).contains("确定删除「书房激光投影仪」？删除后不可恢复。"))
        s.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("设备已删除", ShadowToast.getTextOfLatestToast())
        assertNull(DeviceRepository.findById(added.id))
        // The list is empty because the search for "投影" is still active.
        assertTrue(devices().isEmpty())
    }

    private companion object { const val FORM = "SimpleDeviceFormDialog" }
}
