/*
 * Job 10, consumables (power tab, page 1): list by remaining days, overdue count and total spend;
 * adding through SimpleConsumableFormDialog (name required); recording a replacement; deleting
 * after confirming.
 */
package com.evvivan.warranty.ui.tools

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.children
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.ui.main.PowerConsumableHostFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A tall screen, so the RecyclerView binds every row the test reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = CARE_TALL_SCREEN)
class ConsumableTrackerFragmentTest : CareKit() {

    @Test
    fun listSummaryAddReplaceAndDelete() {
        val activity = mainOn(R.id.tab_power_consumables)
        val host = activity.supportFragmentManager.one<PowerConsumableHostFragment>()
        // Page 1 of the power host's tabs holds the consumables list; settle lets the pager create
        // and bind it.
        host.requireView().findViewById<TabLayout>(R.id.host_tab_layout).getTabAt(1)!!.select()
        settle(activity)
        val root = host.childFragmentManager.one<ConsumableTrackerFragment>().requireView()
        // Only the RecyclerView's current children are read, so names() reflects the bound rows in
        // display order.
        fun rows() = root.findViewById<RecyclerView>(R.id.rv_consumables).children.toList()
        fun names() = rows().map { tv(it, R.id.tv_cons_name) }
        fun row(name: String) = rows().first { tv(it, R.id.tv_cons_name) == name }
        val today = InspectionScoreEngine.formatDate()

        // The list is sorted by days left, with the overdue filter first.
        assertEquals(listOf("空调防尘抗菌过滤网", "洗衣机槽专用除垢剂", "冰箱草本净味活性炭盒", "米家 HEPA 复合滤芯"), names())
        assertEquals(listOf("1 项", "¥ 335"), listOf(tv(root, R.id.tv_cons_overdue_count), tv(root, R.id.tv_cons_total_spent)))
        assertEquals(listOf("已到期 5 天", "剩余 7 天"), rows().take(2).map { tv(it, R.id.tv_cons_status) })

        click(root, R.id.fab_cons_add)
        val form = host.childFragmentManager.findFragmentByTag("SimpleConsumableFormDialog")!!.requireView()
        assertEquals(today, tv(form, R.id.tv_sc_date))
        // An empty name is refused with a toast, and the store still holds four items.
        click(form, R.id.btn_sc_save)
        assertEquals("请填写耗材名称", ShadowToast.getTextOfLatestToast())
        assertEquals(4, ConsumableRepository.getAll().size)
        type(form, R.id.et_sc_name, "净水器 PP 棉"); type(form, R.id.et_sc_cycle, "30"); type(form, R.id.et_sc_price, "20")
        click(form, R.id.btn_sc_save)
        settle(activity)
        val added = ConsumableRepository.getAll().single { it.name == "净水器 PP 棉" }
        // A new item counts one purchase: its total spent equals its unit price, and its history
        // holds only today.
        assertEquals(listOf(30.0, 20.0, 20.0), listOf(added.cycleDays.toDouble(), added.unitPrice, added.totalSpent))
        assertEquals(listOf(today), added.historyDates)
        // With 30 days left, the new item sorts after the 7-day one and before the rest; 335 + 20
        // gives ¥355.
        assertEquals("洗衣机槽专用除垢剂", names()[1]); assertEquals("净水器 PP 棉", names()[2])
        assertEquals("¥ 355", tv(root, R.id.tv_cons_total_spent))

        // A replacement sets today as the last replaced date, puts today at the front of a history
        // now three entries long, and raises the total from 355 to 394, with this item's spend at
        // 117.
        click(row("空调防尘抗菌过滤网").findViewById(R.id.btn_cons_replace))
        settle(activity)
        assertEquals("已记录本次更换", ShadowToast.getTextOfLatestToast())
        val replaced = ConsumableRepository.getAll().single { it.name == "空调防尘抗菌过滤网" }
        assertEquals(listOf(today, 117.0, 3, today), listOf(replaced.lastReplacedDate, replaced.totalSpent, replaced.historyDates.size, replaced.historyDates[0]))
        assertEquals(listOf("0 项", "¥ 394"), listOf(tv(root, R.id.tv_cons_overdue_count), tv(root, R.id.tv_cons_total_spent)))
        // A fresh replacement leaves the full 90-day cycle, so nothing is overdue any more and
        // this item moves down to fourth place.
        assertEquals("剩余 90 天", tv(row("空调防尘抗菌过滤网"), R.id.tv_cons_status))
        assertEquals("空调防尘抗菌过滤网", names()[3])

        // Opens the delete confirmation for the descaler row and presses the given button on the
        // newest dialog.
        fun delete(button: Int) {
            click(row("洗衣机槽专用除垢剂").findViewById<View>(R.id.btn_cons_delete))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            settle(activity)
        }
        // Cancelling keeps all five items.
        delete(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(5, ConsumableRepository.getAll().size)
        delete(DialogInterface.BUTTON_POSITIVE)
        // Confirming removes the item and its spend: the total drops from 394 to 344, and the rest
        // keep their order.
        assertEquals(null, ConsumableRepository.getAll().find { it.name == "洗衣机槽专用除垢剂" })
        assertEquals(listOf("净水器 PP 棉", "冰箱草本净味活性炭盒", "空调防尘抗菌过滤网", "米家 HEPA 复合滤芯"), names())
        assertEquals("¥ 344", tv(root, R.id.tv_cons_total_spent))
    }
}
