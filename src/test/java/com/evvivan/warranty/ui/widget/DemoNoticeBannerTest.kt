/*
 * Demo data on the service tab's screens (DemoNoticeBanner, DemoSeedInitializer): badges on demo
 * rows, clearing from the banner and from the settings row removes demo records only (a user's
 * records stay, and so does the demo device a user's repair points to), the banner hides when no
 * demo data is left, and the empty devices list's "restore demo data" writes a fresh set.
 */
package com.evvivan.warranty.ui.widget

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.main.ListFragment
import com.evvivan.warranty.ui.main.MoreFragment
import com.evvivan.warranty.ui.main.OrderCenterFragment
import com.evvivan.warranty.ui.main.ServiceHubScreen
import com.evvivan.warranty.ui.main.TALL_SCREEN
import com.evvivan.warranty.ui.main.textsOf
import com.evvivan.warranty.ui.main.viewWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Checks how demo records are marked and cleared on the service hub pages: the per-row demo badge,
 * the banner's clear button, the settings row and the restore button on the empty device list.
 * Clearing is expected to remove demo records only, except a demo device that a user's record
 * still points to. Clearing also hides the banner on every page, because the state is shared
 * through the repositories.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class DemoNoticeBannerTest {

    @Before fun setUp() { freshApp() }

    private fun banner(page: View) = page.findViewById<View>(R.id.demo_notice_banner)

    /** Badge visibility of each shown device row, by device name. */
    private fun badges(page: View) = textsOf(page, R.id.tv_device_name).associateWith {
        (viewWithText(page, it).parent as View).findViewById<View>(R.id.tv_device_demo_badge).visibility == View.VISIBLE
    }

    @Test
    fun bannerClearKeepsUserRecordsAndTheDemoDeviceTheyUse() {
        val s = ServiceHubScreen(0)
        val list = s.page<ListFragment>().requireView()
        val fridge = DeviceRepository.getAll().single { it.name == "厨房海尔双门冰箱" }
        val mine = Device(name = "书房投影仪", room = "书房", category = "影音娱乐")
        DeviceRepository.add(mine)
        // A user's repair that points at the demo fridge; this link is why the fridge survives the
        // clear.
        val myRepair = Repair(deviceId = fridge.id, repairDate = "2024-05-01", status = "待处理")
        RepairRepository.add(myRepair)
        // The search narrows the list to the two device names containing the typed character, one
        // added by the user and one demo device.
        list.findViewById<EditText>(R.id.et_list_search).setText("房")
        s.layout()
        assertEquals(mapOf("书房投影仪" to false, "厨房海尔双门冰箱" to true), badges(list))
        assertEquals(View.VISIBLE, banner(list).visibility)

        s.click(banner(list).findViewById(R.id.btn_demo_clear))
        // 4 devices, 2 repairs, 5 tasks, 4 consumables, 3 archives; the fridge stays for the user's repair
        assertEquals("已清除 18 条演示数据", ShadowToast.getTextOfLatestToast())
        // Only the user's device and the fridge used by the user's repair remain.
        assertEquals(setOf(mine.id, fridge.id), DeviceRepository.getAll().map { it.id }.toSet())
        assertEquals(listOf(myRepair.id), RepairRepository.getAll().map { it.id })
        // The kept fridge is no longer badged as demo.
        assertEquals(mapOf("书房投影仪" to false, "厨房海尔双门冰箱" to false), badges(list))
        assertEquals(View.GONE, banner(list).visibility)
        // The order center page hides its banner too, since no demo data is left anywhere.
        assertEquals(View.GONE, banner(s.page<OrderCenterFragment>().requireView()).visibility)
    }

    @Test
    fun restoreAfterClearingWritesAFreshSet() {
        val s = ServiceHubScreen(0)
        val list = s.page<ListFragment>().requireView()
        val oldIds = DeviceRepository.getAll().map { it.id }
        s.click(banner(list).findViewById(R.id.btn_demo_clear))
        // With no user record holding it, the fridge is cleared too, giving 19, one more than the
        // other test.
        assertEquals("已清除 19 条演示数据", ShadowToast.getTextOfLatestToast())
        assertEquals("还没有录入设备", list.findViewById<TextView>(R.id.tv_list_empty_title).text)
        assertEquals(View.GONE, banner(list).visibility)

        s.click(list.findViewById(R.id.btn_list_restore_demo))
        assertEquals("已恢复演示数据", ShadowToast.getTextOfLatestToast())
        val ids = DeviceRepository.getAll().map { it.id }
        assertEquals(5, ids.size)
        // Restoring writes new ids rather than reusing the cleared ones, and every new id is
        // recognised as a demo record.
        assertTrue(ids.none { it in oldIds } && ids.all { DemoSeedInitializer.isDemoRecord(it) })
        assertEquals(2, RepairRepository.getAll().size)
        assertEquals(mapOf("卧室小米空气净化器" to true), badges(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.ll_list_empty).visibility)
        assertEquals(View.VISIBLE, banner(list).visibility)
    }

    @Test
    fun settingsRowClearsDemoRecords() {
        val s = ServiceHubScreen(3)
        val page = s.page<MoreFragment>().requireView()
        val row = viewWithText(page.findViewById(R.id.ll_section_data), "清除演示数据")
        val summary = (row.parent as View).findViewById<TextView>(R.id.tv_more_summary)
        // The summary changes with the data, and the first tap shows that it reads this way while
        // demo data exists.
        assertEquals("仅删除演示记录，保留您录入的数据", summary.text)
        s.tap(row)
        assertEquals("已清除 19 条演示数据", ShadowToast.getTextOfLatestToast())
        // No user device was added, so clearing leaves the device store empty.
        assertEquals(0, DeviceRepository.countAll())
        assertEquals("当前没有演示数据", summary.text)
        assertFalse(banner(page).isShown)
        s.tap(row)
        // A second tap finds nothing to clear and only reports that.
        assertEquals("当前没有演示数据", ShadowToast.getTextOfLatestToast())
    }
}
