/*
 * DemoRecordTracker: the tracked-id string and back, merging, whether demo data is still present,
 * the safe-removal plan that keeps demo records user data points to, and recognising demo records
 * that an older install seeded without tracking.
 */
package com.evvivan.warranty.data.engine

import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The tracker reads no storage, so its functions are called directly on plain lists, with no app
 * or repositories set up.
 */
class DemoRecordTrackerTest {
    private val tracker = DemoRecordTracker

    @Test
    fun `ids serialize, parse and merge in order, and a missing or empty string is the empty set`() {
        // Blanks are filtered out and distinct drops the second "a", so five inputs give two ids.
        assertEquals("a,b", tracker.serializeIds(listOf("a", "", " ", "b", "a")))
        assertEquals("", tracker.serializeIds(emptyList()))
        // Null, empty and whitespace-only strings all hit the isNullOrBlank early return.
        for (raw in listOf(null, "", "   ")) assertEquals(emptySet<String>(), tracker.parseIds(raw))
        // The empty piece between the two commas trims to "" and is filtered out, and the
        // LinkedHashSet keeps b before a.
        assertEquals(listOf("b", "a", "c"), tracker.parseIds(" b , ,a,c ").toList())
        assertEquals(setOf("x", "y"), tracker.parseIds(tracker.serializeIds(listOf("x", "y"))))
        // "a" is already in the existing set, so addAll leaves it second and only "c" is appended.
        assertEquals(listOf("b", "a", "c"), tracker.mergeIds(linkedSetOf("b", "a"), listOf("c", "a")).toList())

        assertTrue(tracker.isDemoRecord("a", setOf("a")))
        // isNotBlank is checked first, so a blank id is never a demo record, even when the tracked
        // set holds it.
        assertFalse(tracker.isDemoRecord("", setOf("")))
        assertTrue(tracker.hasActiveDemoData(setOf("z"), emptyList(), emptyList(), emptyList(), emptyList(), listOf("z")))
        assertFalse(tracker.hasActiveDemoData(setOf("z"), listOf("a"), listOf("b"), listOf("c"), listOf("d"), listOf("e")))
        // An empty tracked set returns false before any repository is scanned.
        assertFalse(tracker.hasActiveDemoData(emptySet(), listOf("a"), emptyList(), emptyList(), emptyList(), emptyList()))
    }

    @Test
    fun `safe removal keeps demo devices and tasks that user records point to`() {
        // Traced through planSafeRemoval, D1 is used only by the demo records R1, T7 and A1, and
        // D7 only by demo consumable C1, so both go. D2 to D5 stay for the user repair, task,
        // consumable and archive that point at them.
        val devices = (1..7).map { Device(id = "D$it") }
        val repairs = listOf(Repair(id = "R1", deviceId = "D1"), Repair(id = "UR", deviceId = "D2"))
        val tasks = listOf(InspectionTask(id = "T6", deviceId = "D6"), InspectionTask(id = "T7", deviceId = "D1"),
            InspectionTask(id = "UT", deviceId = "D3"))
        val consumables = listOf(ConsumableItem(id = "C1", deviceId = "D7"), ConsumableItem(id = "UC", deviceId = "D4"))
        // User archive UA links demo task T6, so T6 is kept and its deviceId keeps D6. Demo
        // archive A1 linking T7 keeps nothing, because only user archives count.
        val archives = listOf(InspectionArchiveRecord(id = "A1", deviceId = "D1", linkedTaskId = "T7"),
            InspectionArchiveRecord(id = "UA", deviceId = "D5", linkedTaskId = "T6"))
        // GONE is tracked but absent from every list, and the plan maps only existing records, so
        // it appears nowhere.
        val tracked = setOf("D1", "D2", "D3", "D4", "D5", "D6", "D7", "R1", "T6", "T7", "C1", "A1", "GONE")

        val plan = tracker.planSafeRemoval(tracked, devices, repairs, tasks, consumables, archives)
        assertEquals(setOf("D1", "D7"), plan.deviceIds)
        assertEquals(setOf("R1"), plan.repairIds)
        assertEquals(setOf("T7"), plan.taskIds)
        assertEquals(setOf("C1"), plan.consumableIds)
        assertEquals(setOf("A1"), plan.archiveIds)

        // With nothing tracked, the early return gives five empty sets even though records exist.
        val none = tracker.planSafeRemoval(emptySet(), devices, repairs, tasks, consumables, archives)
        assertEquals(listOf(none.deviceIds, none.repairIds, none.taskIds, none.consumableIds, none.archiveIds).flatten(), emptyList<String>())
    }

    @Test
    fun `legacy detection needs both seeded fields of a record`() {
        // Each kind has one record that matches both seeded fields and one that shares only the
        // first field, which must not be detected.
        val devices = listOf(Device(id = "d", model = "KFR-35GW", serial = "GL2025AC8801"),
            Device(id = "u", model = "KFR-35GW", serial = "MINE"))
        val repairs = listOf(Repair(id = "r", faultDesc = "脱水阶段排水泵有轻微异响", serviceProvider = "美的官方售后"),
            Repair(id = "ur", faultDesc = "脱水阶段排水泵有轻微异响", serviceProvider = "街边维修"))
        val tasks = listOf(InspectionTask(id = "t", title = "清洗客厅空调室内机滤网", note = "拆下滤网清水冲洗阴干后复位"),
            InspectionTask(id = "ut", title = "清洗客厅空调室内机滤网"))
        val consumables = listOf(ConsumableItem(id = "c", name = "米家 HEPA 复合滤芯", cycleDays = 180),
            ConsumableItem(id = "uc", name = "米家 HEPA 复合滤芯", cycleDays = 90))
        val archives = listOf(InspectionArchiveRecord(id = "a", deviceName = "客厅格力变频空调",
            summaryPlan = "【需清理 · 过滤网与风道洁净度】冲洗室内机防尘过滤网"),
            InspectionArchiveRecord(id = "ua", deviceName = "客厅格力变频空调", summaryPlan = "自己写的"))
        // Devices are passed reversed, yet ids still come kind by kind: devices, repairs, tasks,
        // consumables, then archives.
        assertEquals(listOf("d", "r", "t", "c", "a"),
            tracker.detectLegacyDemoIds(devices.reversed(), repairs, tasks, consumables, archives).toList())
    }
}
