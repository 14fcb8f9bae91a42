/*
 * InspectionScoreEngine's rules: warranty base score, household health score and level bands, room
 * scores and their ranking (and the comparators that give the same order), consumable due dates,
 * power cost tiers and their boundaries, upgrade payback bands, interactive scoring, seasons and the
 * tasks a seasonal checklist creates.
 */
package com.evvivan.warranty.data.engine

import com.evvivan.warranty.data.engine.InspectionScoreEngine.CheckItemStatus
import com.evvivan.warranty.data.engine.InspectionScoreEngine.HealthLevel
import com.evvivan.warranty.data.engine.InspectionScoreEngine.Season
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.WarrantyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class InspectionScoreEngineTest {
    private val engine = InspectionScoreEngine
    /**
     * The date-based calls take this fixed day, so a due date of 2025-06-14 is overdue in every
     * run.
     */
    private val today = "2025-06-15"

    /** A device in [room] whose warranty is in the given state today. */
    private fun device(status: WarrantyStatus, room: String = ""): Device {
        // A device without a purchase date stands for UNKNOWN.
        if (status == WarrantyStatus.UNKNOWN) return Device(room = room)
        // The purchase date is moved forward by days, then back 48 months, so the 48-month
        // warranty ends about that many days from now. So 400 is active, 30 is expiring soon and
        // -30 is expired.
        val days = when (status) { WarrantyStatus.ACTIVE -> 400; WarrantyStatus.EXPIRING_SOON -> 30; else -> -30 }
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, days)
        cal.add(Calendar.MONTH, -48)
        return Device(room = room, warrantyMonths = 48,
            purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time))
    }

    private fun overdueTask(deviceId: String = "") = InspectionTask(deviceId = deviceId, dueDate = "2025-06-14")
    /**
     * Completed, so its past due date does not make it overdue.
     */
    private fun doneTask() = InspectionTask(dueDate = "2025-06-01", completed = true)
    /** Due exactly today, which already counts as overdue. */
    private fun overdueConsumable(deviceId: String = "") = ConsumableItem(deviceId = deviceId, cycleDays = 30, lastReplacedDate = "2025-05-16")

    @Test
    fun `warranty base score averages status points and truncates`() {
        fun base(vararg s: WarrantyStatus) = engine.computeHealthScore(s.map { device(it) }, emptyList(), emptyList(), today)
        val (active, expiring, unknown, expired) =
            listOf(WarrantyStatus.ACTIVE, WarrantyStatus.EXPIRING_SOON, WarrantyStatus.UNKNOWN, WarrantyStatus.EXPIRED)
        // Expected values fit 100 points for active, 80 for unknown and 35 for expired: (100 + 80
        // + 35) / 3 = 71.67, which truncates to 71.
        assertEquals(listOf(100, 82, 71, 35), listOf(base(), base(active, expiring), base(active, unknown, expired), base(expired))
            .map { it.warrantyScore })
        // Only the ACTIVE device counts, not the expired one.
        assertEquals(1, base(active, expired).activeDeviceCount)
    }

    @Test
    fun `health score applies capped penalties, a bonus only without overdue tasks, and level bands`() {
        // (base 100 or 80, overdue tasks, overdue consumables, done tasks) to (score, level)
        val cases = listOf(
            listOf(100, 0, 0, 3) to (100 to HealthLevel.EXCELLENT),
            listOf(80, 0, 0, 2) to (84 to HealthLevel.GOOD),
            listOf(100, 0, 2, 0) to (90 to HealthLevel.EXCELLENT),
            listOf(100, 1, 1, 0) to (89 to HealthLevel.GOOD),
            listOf(80, 0, 1, 0) to (75 to HealthLevel.GOOD),
            listOf(80, 1, 0, 3) to (74 to HealthLevel.FAIR),
            listOf(100, 7, 3, 0) to (55 to HealthLevel.FAIR),
            listOf(80, 1, 4, 0) to (54 to HealthLevel.WARNING),
            listOf(100, 5, 9, 0) to (50 to HealthLevel.WARNING)
        )
        // The cases fit 6 points per overdue task capped at 30, 5 per overdue consumable capped at
        // 20, and 2 per done task only when no task is overdue, with the score capped at 100. For
        // example 100 − 30 − 15 = 55 and 80 − 6 − 20 = 54. Levels fit EXCELLENT from 90, GOOD from
        // 75, FAIR from 55, and WARNING below.
        for ((input, expected) in cases) {
            val (base, overdue, consumables, done) = input
            val devices = if (base == 80) listOf(device(WarrantyStatus.UNKNOWN)) else emptyList()
            // The extra task is due today: pending but not overdue, so pending is overdue + 1, and
            // done tasks count in neither.
            val tasks = List(overdue) { overdueTask() } + List(done) { doneTask() } + InspectionTask(dueDate = "2025-06-15")
            // One extra item has no replacement date and one falls due tomorrow (2025-05-17 + 30
            // days), so neither is overdue.
            val items = List(consumables) { overdueConsumable() } + ConsumableItem(lastReplacedDate = "") +
                ConsumableItem(cycleDays = 30, lastReplacedDate = "2025-05-17")
            val report = engine.computeHealthScore(devices, tasks, items, today)
            assertEquals("$input", expected, report.score to report.level)
            assertEquals(overdue, report.overdueInspectionCount)
            assertEquals(overdue + 1, report.pendingInspectionCount)
            assertEquals(consumables, report.overdueConsumableCount)
        }
    }

    @Test
    fun `room scores take uncapped penalties, the worst warranty state, and rank by score then room`() {
        val bed = device(WarrantyStatus.ACTIVE, "Bed")
        val study = device(WarrantyStatus.ACTIVE, "Study")
        // Hall mixes active with expired and Attic mixes expiring soon with unknown. The device
        // with an empty room appears in no room score.
        val devices = listOf(
            bed, study,
            device(WarrantyStatus.ACTIVE, "Hall"), device(WarrantyStatus.EXPIRED, "Hall"),
            device(WarrantyStatus.EXPIRING_SOON, "Attic"), device(WarrantyStatus.UNKNOWN, "Attic"),
            device(WarrantyStatus.ACTIVE, "Kitchen"), device(WarrantyStatus.ACTIVE, "Balcony"),
            device(WarrantyStatus.EXPIRED, "")
        )
        // Tasks and items pointing at "gone" match no device, so they count against no room.
        val tasks = List(2) { overdueTask(bed.id) } + List(5) { overdueTask(study.id) } + overdueTask("gone")
        val items = listOf(overdueConsumable(bed.id), overdueConsumable("gone"))
        val rooms = engine.computeRoomScores(devices, tasks, items, today)
        // Five overdue tasks take Study from 100 to 60, past the 30-point cap the health score
        // uses. Hall's 67 fits (100 + 35) / 2 truncated. Lowest scores come first, and the tie at
        // 100 falls back to room name order.
        assertEquals(
            listOf("Study" to 60, "Hall" to 67, "Attic" to 72, "Bed" to 78, "Balcony" to 100, "Kitchen" to 100),
            rooms.map { it.room to it.score })
        assertEquals(listOf(5, 0, 0, 2, 0, 0), rooms.map { it.overdueTasks })
        assertEquals(listOf(0, 0, 0, 1, 0, 0), rooms.map { it.overdueConsumables })
        // Hall and Attic, at positions 1 and 2, report their worst status rather than an average.
        assertEquals(listOf(WarrantyStatus.EXPIRED, WarrantyStatus.EXPIRING_SOON),
            rooms.subList(1, 3).map { it.worstWarrantyStatus })
        assertEquals(rooms, engine.computeHealthScore(devices, tasks, items, today).roomScores)

        // Starting from the reversed order, score plus room tiebreak restores the engine's order.
        assertEquals(rooms, rooms.reversed().sortedWith(RoomTieBreakComparator(ScoreComparator())))
        assertEquals(0, ScoreComparator().compare(rooms[4], rooms[5]))
        // A lone device with an empty room gives no room scores.
        assertEquals(emptyList<Any>(), engine.computeRoomScores(listOf(device(WarrantyStatus.ACTIVE)), tasks, items, today))
    }

    @Test
    fun `consumable due date, remaining days and progress`() {
        val item = ConsumableItem(cycleDays = 90, lastReplacedDate = "2025-06-01")
        // 29 days to June 30, 31 in July and 30 in August make the 90 days, ending 2025-08-30.
        assertEquals("2025-08-30", engine.consumableNextDueDate(item))
        // From June 15 that is 15 + 31 + 30 = 76 days.
        assertEquals(76, engine.consumableRemainingDays(item, today))
        // 84 fits 76 / 90 = 84.4 truncated, the share of the cycle still left.
        assertEquals(84, engine.consumableProgressPercent(item, today))

        val zeroCycle = ConsumableItem(cycleDays = 0, lastReplacedDate = "2025-06-01")
        // A zero cycle still falls due one day after replacement. 2025-06-02 is 13 days before
        // today, so progress is 0.
        assertEquals("2025-06-02", engine.consumableNextDueDate(zeroCycle))
        assertEquals(-13, engine.consumableRemainingDays(zeroCycle, today))
        assertEquals(0, engine.consumableProgressPercent(zeroCycle, today))

        // An empty date and an impossible month 13 both count as unknown: the maximum remaining
        // days and full progress.
        for (unknown in listOf(ConsumableItem(lastReplacedDate = ""), ConsumableItem(lastReplacedDate = "2025-13-01"))) {
            assertEquals(Int.MAX_VALUE, engine.consumableRemainingDays(unknown, today))
            assertEquals(100, engine.consumableProgressPercent(unknown, today))
        }
        // A today string in another pattern also counts as unknown.
        assertEquals(Int.MAX_VALUE, engine.consumableRemainingDays(item, "15/06/2025"))
        assertEquals("2024-12-31", engine.offsetDate("2025-01-01", -1))
    }

    @Test
    fun `power cost prices tiers on monthly use with strict tier boundaries`() {
        // Rounding to cents keeps floating error in the tier sums out of the comparison.
        fun cost(watt: Double, hours: Double, days: Int = 30, tier: Boolean = true) =
            engine.computePowerCost(watt, hours, days, useTierPricing = tier).let { Math.round(it.monthlyCost * 100) / 100.0 to it.tierLabel }
        // 1000 W for 8 h is 8 kWh a day, 240 kWh in 30 days, and 134.4 / 240 = 0.56 yuan per kWh.
        assertEquals(134.4 to "固定电价", cost(1000.0, 8.0, tier = false))
        // Exactly 240 kWh is still tier one.
        assertEquals(134.4 to "阶梯一档（≤240度）", cost(1000.0, 8.0))
        // 20 kWh a day over 20 days is exactly 400 kWh, still tier two: 134.4 + 160 × 0.61 =
        // 232.0.
        assertEquals(232.0 to "阶梯二档（241-400度）", cost(2000.0, 10.0, 20))
        // One more day makes 420 kWh, in tier three: 232.0 + 20 × 0.86 = 249.2.
        assertEquals(249.2 to "阶梯三档（>400度）", cost(2000.0, 10.0, 21))
        // 20 kWh × 365 = 7300, whatever the 21 days passed in.
        assertEquals(7300.0, engine.computePowerCost(2000.0, 10.0, 21).yearlyKwh, 1e-9)

        // 12 kWh a day; 207.6 fits 360 kWh: 134.4 + 120 × 0.61. Spread over 30 days that is 6.92 a
        // day.
        val example = engine.computePowerCost(1500.0, 8.0, useTierPricing = true)
        assertEquals(207.6, example.monthlyCost, 1e-9)
        assertEquals(6.92, example.dailyCost, 1e-9)
        assertEquals(2525.8, example.yearlyCost, 1e-9)
        // The 4380 kWh year splits 2920 at 0.56 and 1460 at 0.61: 1635.2 + 890.6 = 2525.8.
        val breakdown = engine.computeAnnualTierBreakdown(1500.0, 8.0)
        assertEquals(example.yearlyCost, breakdown.totalAnnualCost, 1e-9)
        assertEquals(listOf(2920L, 1460L, 0L),
            listOf(breakdown.tier1AnnualKwh, breakdown.tier2AnnualKwh, breakdown.tier3AnnualKwh).map { Math.round(it) })

        assertEquals(0.0, engine.computePowerCost(-500.0, 8.0, baseRatePerKwh = -1.0).monthlyCost, 0.0)
        // 30 hours a day is limited to 24, so 1000 W gives 24 kWh.
        assertEquals(24.0, engine.computePowerCost(1000.0, 30.0).dailyKwh, 1e-9)
    }

    @Test
    fun `upgrade payback falls into the no-saving, strong, advised and postpone bands`() {
        // Old 1000 W against new 0 W for 10 h at 1 yuan, fixed price: 3650 yuan saved a year.
        fun payback(cost: Double, newWattage: Double = 0.0) =
            engine.computeUpgradePayback(1000.0, newWattage, 10.0, 1.0, cost, useTierPricing = false)

        // 9125 / 3650 = 2.5 years, and 18250 / 3650 = 5.0 years.
        val strong = payback(9125.0)
        val advised = payback(18250.0)
        // The new 1200 W machine draws more than the old 1000 W, so nothing is saved and payback
        // never comes.
        val none = payback(2200.0, newWattage = 1200.0)
        assertEquals(3650.0, strong.annualSavedYuan, 1e-9)
        assertTrue(strong.advice, strong.advice.contains("约 2.5 年"))
        // Cutting each advice text at the first full-width colon or comma leaves its band label.
        // 18251 yuan, just over five years, already falls into the postpone band.
        assertEquals(listOf("强烈建议换新" to true, "建议适时换新" to true, "暂缓单纯为省电换新" to false, "新机功率未低于旧机" to false),
            listOf(strong, advised, payback(18251.0), none).map { it.advice.substringBefore('：').substringBefore('，') to it.isWorthUpgrading })
        assertEquals(listOf(2.5, 5.0, Double.POSITIVE_INFINITY), listOf(strong, advised, none).map { it.paybackYears })
        assertEquals(listOf(0.0, 0.0, -2200.0), listOf(none.annualSavedYuan, none.annualSavedKwh, none.fiveYearNetSavings))
        // 5 × 3650 − 18250 = 0.
        assertEquals(0.0, advised.fiveYearNetSavings, 1e-9)
    }

    @Test
    fun `interactive inspection scores items, ranks hazards over cleaning and plans a task`() {
        // An id outside the standard checklist is ignored, so all seven items stay normal. A blank
        // device name becomes the whole-house label, and no task title is suggested.
        val allNormal = engine.evaluateInteractiveInspection("d1", "", "Hall", mapOf("unknown" to CheckItemStatus.HAZARD))
        assertEquals(100 to HealthLevel.EXCELLENT, allNormal.score to allNormal.level)
        assertEquals(7, allNormal.normalCount)
        assertEquals("全屋通用设备", allNormal.deviceName)
        assertEquals("" to "周期巡检", allNormal.suggestedTaskTitle to allNormal.suggestedTaskCategory)
        assertEquals("全项检查均正常，建议维持每季度例行巡检。", allNormal.summaryPlan)

        val clean = engine.evaluateInteractiveInspection("d1", "Fridge", "Kitchen", mapOf("chk_filter" to CheckItemStatus.NEED_CLEAN))
        // One item needing cleaning costs 8 points.
        assertEquals(92 to HealthLevel.EXCELLENT, clean.score to clean.level)
        assertEquals("深度清理保养：Fridge（1 项待清理）" to "清洁保养", clean.suggestedTaskTitle to clean.suggestedTaskCategory)

        val mixed = engine.evaluateInteractiveInspection("d1", "Fridge", "Kitchen", mapOf(
            "chk_energy" to CheckItemStatus.NEED_CLEAN, "chk_seal" to CheckItemStatus.HAZARD, "chk_grounding" to CheckItemStatus.NEED_CLEAN))
        // 100 − 16 − 18 = 66, which fits 18 points per hazard.
        assertEquals(66 to HealthLevel.FAIR, mixed.score to mixed.level)
        assertEquals(listOf(4, 2, 1), listOf(mixed.normalCount, mixed.cleanCount, mixed.hazardCount))
        assertEquals("隐患排查与报修：Fridge（1 项异常）" to "安全排查", mixed.suggestedTaskTitle to mixed.suggestedTaskCategory)
        // This order differs from the map's insertion order, so the engine decides it, not the
        // input.
        assertEquals(listOf("【需清理 · 电源插头与接地安全】", "【隐患处置 · 冷媒管路与水流密封】", "【需清理 · 节能模式与待机功耗】"),
            mixed.recommendations.map { it.substringBefore('】') + '】' })
        assertEquals(mixed.recommendations.joinToString("\n"), mixed.summaryPlan)

        val worst = engine.evaluateInteractiveInspection("d1", "Fridge", "Kitchen",
            engine.standardCheckItems().associate { it.id to CheckItemStatus.HAZARD })
        // Seven hazards would cost 126 points; the score stops at 0.
        assertEquals(0 to HealthLevel.WARNING, worst.score to worst.level)
        val threeCleans = engine.evaluateInteractiveInspection("d1", "Fridge", "Kitchen",
            engine.standardCheckItems().take(3).associate { it.id to CheckItemStatus.NEED_CLEAN })
        // 100 − 3 × 8 = 76.
        assertEquals(76 to HealthLevel.GOOD, threeCleans.score to threeCleans.level)
    }

    @Test
    fun `seasons by month, and seasonal tasks for the ticked items linked to the first matching device`() {
        // December to February give winter, March to May spring, June to August summer and
        // September to November autumn. 0 and 13, outside 1 to 12, also give WINTER.
        assertEquals(
            listOf(Season.WINTER, Season.WINTER, Season.SPRING, Season.SPRING, Season.SUMMER, Season.SUMMER,
                Season.AUTUMN, Season.AUTUMN, Season.WINTER, Season.WINTER),
            listOf(0, 2, 3, 5, 6, 8, 9, 11, 12, 13).map { engine.currentSeason(it) })

        val livingAc = Device(name = "客厅空调")
        val bedAc = Device(name = "卧室空调")
        // This freezer can only be matched by its category.
        val freezer = Device(name = "Cold box", category = "冰柜")
        val devices = listOf(freezer, livingAc, bedAc)
        // sp_1 belongs to spring and is skipped. The rest return su_1 first, though the set lists
        // su_2 first, and the living-room unit is the first air conditioner found.
        val tasks = engine.createTasksForSeason(Season.SUMMER, setOf("su_2", "sp_1", "su_1"), devices, "2025-07-01")
        assertEquals(listOf("清洗空调室内机滤网与蒸发器", "清理冰箱背部/底部散热网并检查门封"), tasks.map { it.title })
        assertEquals(listOf(livingAc.id, freezer.id), tasks.map { it.deviceId })
        assertEquals(listOf("换季维保", "换季维保"), tasks.map { it.category })
        val first = tasks.first()
        assertEquals("夏季空调 · 制冷季前彻底除菌除尘，提升制冷效率省电 15%", first.note)
        assertEquals("2025-07-01", first.dueDate)
        assertFalse(first.completed)
        assertEquals(InspectionTask.SYNC_STATE_LOCAL, first.syncState)

        // An empty selection creates every summer item; the third matches no device, so its
        // deviceId is empty.
        val all = engine.createTasksForSeason(Season.SUMMER, emptySet(), devices, "2025-07-01")
        assertEquals(4, all.size)
        assertEquals("", all[2].deviceId)
        val byRoom = Device(name = "Washer", room = "阳台")
        // The washer is matched through its room.
        assertEquals(listOf(byRoom.id), engine.createTasksForSeason(Season.WINTER, setOf("wi_1"), listOf(byRoom)).map { it.deviceId })
        // An id from another season creates nothing.
        assertTrue(engine.createTasksForSeason(Season.WINTER, setOf("su_1"), devices).isEmpty())
    }
}
