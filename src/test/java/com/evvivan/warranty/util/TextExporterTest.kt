/*
 * TextExporter: with nothing stored every section prints one placeholder; with records it prints
 * counts, placeholders for blank fields, the name of a deleted or missing device, receipts only when
 * present, consumables' next due dates, and warranty reminders ordered by end date.
 */
package com.evvivan.warranty.util

import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Checks the plain-text export produced by TextExporter.export on an empty store and on a store
 * filled by hand. The section helper cuts out one section by its header, so each check reads only
 * its own part of the text. The checks cover the summary counts, placeholders for blank fields,
 * labels for deleted devices, optional receipt lines and the ordering of reminders.
 */
@RunWith(RobolectricTestRunner::class)
class TextExporterTest {

    @Before
    fun setUp() {
        freshApp()
        // The demo seed is wiped so that only records added by the test appear in the export.
        DemoSeedInitializer.clearAllDataAndFlag()
    }

    /** A device named [name] whose 48-month warranty ends [days] days from today. */
    private fun endingIn(name: String, days: Int): Device {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, days)
        // Moving today forward by the given days and then back 48 months gives a purchase date
        // whose 48-month warranty ends that many days from today.
        cal.add(Calendar.MONTH, -48)
        return Device(name = name, warrantyMonths = 48,
            purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time))
    }

    private fun section(text: String, title: String) =
        text.substringAfter("=================== $title").substringAfter("\n").substringBefore("===================")

    @Test
    fun `every empty section prints one placeholder`() {
        val text = TextExporter.export()
        assertTrue(text.contains("设备总数：0\n维修工单：0\n巡检任务：0\n体检档案：0\n耗材记录：0\n提醒项数：0\n"))
        // All six sections print the placeholder line once each.
        assertEquals(6, text.lines().count { it == "（无）" })
    }

    @Test
    fun `records print with placeholders, device names, receipts and reminders by end date`() {
        val tv = endingIn("TV", 400).copy(price = 1299.5)
        val kettle = endingIn("Kettle", 45)
        val fridge = endingIn("Fridge", -5)
        val blank = Device(price = 0.0)
        listOf(tv, kettle, fridge, blank).forEach { DeviceRepository.add(it) }
        RepairRepository.add(Repair(deviceId = "deleted", cost = 0.0))
        InspectionRepository.add(InspectionTask(title = "Whole house", syncReceiptId = "INS-20250101-0001"))
        InspectionRepository.add(InspectionTask(title = "Fridge check", deviceId = fridge.id))
        InspectionArchiveRepository.add(InspectionArchiveRecord(deviceName = "Fridge", score = 80, createdDate = "2025-01-01 10:00"))
        ConsumableRepository.add(ConsumableItem(name = "Salt", cycleDays = 89, lastReplacedDate = "2025-01-01", totalSpent = 12.5))
        ConsumableRepository.add(ConsumableItem(name = "Filter", deviceId = "deleted"))

        val text = TextExporter.export()
        // There are three reminders, one for each device with a warranty; the device with no
        // fields set has no warranty.
        assertTrue(text.contains("设备总数：4\n维修工单：1\n巡检任务：2\n体检档案：1\n耗材记录：2\n提醒项数：3\n"))

        val devices = section(text, "设备档案")
        // The device added last is listed as [1], with a placeholder for each blank field. Its
        // explicit 0.0 price prints as ¥0.00.
        assertTrue(devices.contains("[1] （未命名）\n    品牌：（无）\n    型号：（无）\n    序列号：（无）\n    购买日期：（无）\n" +
            "    保修期：（无）\n    到期日期：（无）\n    房间：（无）\n    品类：（无）\n    购买价：¥0.00\n    备注：（无）\n"))
        assertTrue(devices.contains("] Kettle\n"))
        assertTrue(devices.contains("    保修期：48 个月\n    到期日期：${kettle.warrantyEndDate()}\n"))
        assertTrue(devices.contains("    购买价：¥1299.50\n"))
        // The kettle and the fridge leave price unset, and unlike 0.0 it prints as a placeholder.
        assertEquals(2, devices.lines().count { it == "    购买价：（无）" })

        // A repair whose device id matches no device shows the deleted-device label.
        assertTrue(section(text, "维修工单").contains("[1] 关联设备：（已删除设备）\n    维修日期：（无）\n    状态：已完成\n    费用：¥0.00\n"))
        // Reminders are sorted by end date: expired 5 days ago first, then 45 days ahead shown as
        // 1 month, then 400 days ahead shown as 1 year 1 month.
        assertEquals(
            listOf("[1] ${fridge.warrantyEndDate()}  Fridge  保修到期（已过期 5 天）",
                "[2] ${kettle.warrantyEndDate()}  Kettle  保修到期（1 个月后）",
                "[3] ${tv.warrantyEndDate()}  TV  保修到期（1 年 1 个月后）"),
            section(text, "提醒列表").lines().filter { it.isNotBlank() })

        val tasks = section(text, "周期巡检任务")
        // Tasks are listed newest first. A task without a receipt prints no receipt line and ends
        // with a blank line.
        assertTrue(tasks.contains("[1] Fridge check\n    类型：周期巡检  关联设备：Fridge\n    计划日期：（无）  状态：待巡检\n\n"))
        // A task without a device is labelled as whole-house.
        assertTrue(tasks.contains("[2] Whole house\n    类型：周期巡检  关联设备：全屋通用\n    计划日期：（无）  状态：待巡检\n    存证回执：INS-20250101-0001\n"))
        assertEquals("[1] Fridge · 80 分（2025-01-01 10:00）", section(text, "交互式体检档案").trim())
        // The archive has no receipt, so no archive receipt line appears anywhere.
        assertFalse(text.contains("同步回执"))

        val consumables = section(text, "耗材周期记录")
        // The filter was built without a cycle and prints 90 days. The label for its missing
        // device appears inside the parentheses, and with no last replacement there is no next due
        // date.
        assertTrue(consumables.contains("[1] Filter（（已删除设备））\n    周期：每 90 天  上次更换：（无）  下次到期：（无）\n    累计花费：¥0.00\n"))
        // With no device, salt is labelled general, and its next due date is 89 days after its
        // last replacement.
        assertTrue(consumables.contains("[2] Salt（通用）\n    周期：每 89 天  上次更换：2025-01-01  下次到期：2025-03-31\n    累计花费：¥12.50\n"))
    }
}
