/*
 * Settings page of the service tab (MoreFragment): room and category management (add, duplicate
 * and empty input refused, delete a custom one, defaults protected), export to the clipboard and a
 * dialog, clearing all data with rooms and categories reset, the version and about dialog, the web
 * pages and the support hotline.
 */
package com.evvivan.warranty.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.evvivan.warranty.R
import com.evvivan.warranty.config.AppConfig
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.data.repo.TagRepository
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.contact.BrandSupportFragment
import com.evvivan.warranty.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class MoreFragmentTest {

    private lateinit var s: ServiceHubScreen
    private lateinit var page: View

    @Before fun setUp() {
        freshApp()
        s = ServiceHubScreen(3)
        page = s.page<MoreFragment>().requireView()
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = s.latestDialog() as AlertDialog
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Finds a row by its title text and reads the summary from the title's parent, so the two must
     * share a direct parent.
     */
    private fun summary(title: String) = (viewWithText(page, title).parent as View).findViewById<TextView>(R.id.tv_more_summary).text.toString()

    /**
     * Clicks the list entry whose adapter item equals text exactly, suffix included. first()
     * throws if there is no such entry.
     */
    private fun openItem(text: String) {
        val list = dialog().listView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == text }, 0)
        s.layout()
    }

    /**
     * The first positive button on the management dialog opens the input dialog. Its single
     * EditText takes the name, and the second positive button submits it.
     */
    private fun addName(name: String) {
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        allViews(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun managesRoomsAndCategories() {
        s.tapText(page, "房间管理")
        // Default entries carry a "（默认）" suffix, and tapping one refuses deletion.
        openItem("客厅（默认）")
        assertEquals("默认房间不可删除", toast())
        // Input that is blank after trimming is rejected.
        s.tapText(page, "房间管理"); addName("  ")
        assertEquals("内容不能为空", toast())
        s.tapText(page, "房间管理"); addName("客厅")
        assertEquals("该房间已存在", toast())
        // The name is trimmed and added at the end of the room list.
        s.tapText(page, "房间管理"); addName(" 车库 ")
        assertEquals("房间已添加", toast())
        assertEquals(listOf("客厅", "卧室", "厨房", "卫浴", "阳台", "书房", "车库"), TagRepository.rooms)
        assertEquals("已有 7 个房间", summary("房间管理"))

        s.tapText(page, "房间管理")
        // Custom entries carry a tap-to-delete suffix, and the positive button confirms the
        // deletion.
        openItem("车库（点击可删除）")
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("已删除", toast())
        assertEquals(6, TagRepository.rooms.size)
        assertEquals("已有 6 个房间", summary("房间管理"))

        s.tapText(page, "品类管理"); addName("净水设备")
        assertEquals("品类已添加", toast())
        s.tapText(page, "品类管理")
        openItem("大家电（默认）")
        assertEquals("默认品类不可删除", toast())
        s.tapText(page, "品类管理")
        openItem("净水设备（点击可删除）")
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // Removing the custom category leaves the five defaults.
        assertEquals(5, TagRepository.categories.size)
        assertEquals("已有 5 个品类", summary("品类管理"))
    }

    @Test
    fun exportsEveryRecordToClipboardAndDialog() {
        // The summary counts come from the seed data.
        assertEquals("共 5 台设备 · 2 条工单 · 5 项巡检", summary("导出数据"))
        val clipboard = s.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        s.tapText(page, "导出数据")
        assertEquals("数据已导出并复制到剪贴板", toast())
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The exported text holds a total for each record type, plus device and repair details.
        listOf("设备总数：5", "维修工单：2", "巡检任务：5", "体检档案：3", "耗材记录：4", "客厅格力变频空调", "脱水阶段排水泵有轻微异响")
            .forEach { assertTrue(it, text.contains(it)) }
        // The dialog shows the same full text that went to the clipboard.
        assertTrue(shownTexts(dialog().window!!.decorView).contains(text))

        // The clipboard is overwritten so the copy button is shown to copy the text again.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "other"))
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("已复制到剪贴板", toast())
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun clearsAllDataAndResetsRoomsAndCategories() {
        // Custom entries are added to show that the reset removes them.
        TagRepository.addRoom("车库")
        TagRepository.addCategory("净水设备")
        s.tapText(page, "清空所有数据")
        s.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("所有数据已清空", toast())
        // All five record repositories are empty after clearing.
        assertEquals(listOf(0, 0, 0, 0, 0), listOf(DeviceRepository.countAll(), RepairRepository.getAll().size,
            InspectionRepository.getAll().size, ConsumableRepository.getAll().size, InspectionArchiveRepository.getAll().size))
        // Rooms and categories return to their defaults, in default order.
        assertEquals(listOf("客厅", "卧室", "厨房", "卫浴", "阳台", "书房"), TagRepository.rooms)
        assertEquals(listOf("大家电", "空气水暖", "厨房电器", "清洁护理", "影音娱乐"), TagRepository.categories)
        assertEquals("已有 6 个房间", summary("房间管理"))
        assertEquals("共 0 台设备 · 0 条工单 · 0 项巡检", summary("导出数据"))
        assertEquals("当前没有演示数据", summary("清除演示数据"))
        // With no demo data left, the demo banner is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.demo_notice_banner).visibility)
    }

    @Test
    fun aboutRowsOpenTheirPages() {
        assertEquals("v1.0.0", summary("当前版本"))
        s.tapText(page, "当前版本")
        val about = dialog()
        // The about message starts with the bare version, while the summary row shows it with a
        // "v" prefix.
        assertTrue(about.findViewById<TextView>(android.R.id.message)!!.text.startsWith("版本 1.0.0\n\n记录家电保修"))
        s.click(about.getButton(DialogInterface.BUTTON_POSITIVE))

        // Each row starts WebViewActivity with its URL and its own row title as extras.
        for ((row, url) in listOf("隐私政策" to AppConfig.PRIVACY_POLICY_URL, "用户协议" to AppConfig.USER_AGREEMENT_URL,
                "关于我们" to AppConfig.ABOUT_US_URL, "商务合作" to AppConfig.BUSINESS_COOPERATION_URL)) {
            s.tapText(page, row)
            val intent = shadowOf(s.activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(listOf(url, row), listOf(intent.getStringExtra("extra_url"), intent.getStringExtra("extra_title")))
        }

        s.tapText(page, "售后客服热线")
        // The hotline row moves the hub pager to item 2, and the brand support page there is
        // resumed.
        assertEquals(2, s.hub.requireView().findViewById<ViewPager2>(R.id.host_view_pager).currentItem)
        assertTrue(s.page<BrandSupportFragment>().isResumed)
    }
}
