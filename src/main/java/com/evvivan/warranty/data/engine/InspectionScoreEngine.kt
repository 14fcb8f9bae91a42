/*
 * Turns lists of devices, inspection tasks and consumables into a 0-100 household health report
 * with per-room scores, builds seasonal checklists and the inspection tasks they create, scores
 * one device's interactive check, and estimates electricity use, tiered cost and upgrade payback.
 * All dates travel as yyyy-MM-dd strings: formatDate and offsetDate produce them and parseDate
 * reads them strictly. Consumable due dates and overdue counts are measured against a today string
 * supplied by the caller. The household and room scores both start from computeWarrantyBaseScore
 * and then subtract penalties, while computeUpgradePayback runs computePowerCost twice and
 * compares the two yearly costs. The object keeps no mutable state, so its functions can be called
 * in any order.
 */
package com.evvivan.warranty.data.engine

import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.WarrantyStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 设备健康评分、季节性巡检与用电估算引擎
 */
object InspectionScoreEngine {

    /**
     * Each season carries a display label and a focus description; currentSeason picks a season
     * from a month number, and seasonalChecklistTemplates maps each constant to four fixed
     * checklist items.
     */
    enum class Season(val label: String, val focusDesc: String) {
        SPRING("春季除湿", "回南天防潮除霉，重点清洁洗衣机内筒与净化器滤网"),
        SUMMER("夏季空调", "高负荷制冷期前清洗空调滤网与冰箱散热系统"),
        AUTUMN("秋季地暖", "采暖季前排查壁挂炉、地暖排空与热水器水垢"),
        WINTER("冬季防冻", "低温防冻保护、阳台排水防堵与大功率取暖器稳压")
    }

    /**
     * One seasonal checklist entry. The id is what callers pass back in selectedItemIds, and
     * keywordHints are the substrings createTasksForSeason looks for in a device's name, category
     * or room to attach the task to that device.
     */
    data class SeasonalChecklistItem(
        val id: String,
        val title: String,
        val category: String,
        val suggestedTip: String,
        val keywordHints: List<String>
    )

    /**
     * Output of computePowerCost. The kWh fields come straight from wattage and hours, but every
     * cost field derives from monthlyCost, so yearlyCost is the month's pricing scaled to 365
     * days, not a separate yearly tier calculation.
     */
    data class PowerCostResult(
        val dailyKwh: Double,
        val monthlyKwh: Double,
        val yearlyKwh: Double,
        val dailyCost: Double,
        val monthlyCost: Double,
        val yearlyCost: Double,
        val tierLabel: String
    )

    /**
     * Household summary from computeHealthScore. warrantyScore is the base before task and
     * consumable penalties, so comparing it with score shows how much those penalties removed.
     */
    data class HealthReport(
        val score: Int,
        val level: HealthLevel,
        val warrantyScore: Int,
        val activeDeviceCount: Int,
        val pendingInspectionCount: Int,
        val overdueInspectionCount: Int,
        val overdueConsumableCount: Int,
        val roomScores: List<RoomHealthScore>
    )

    /**
     * Per-room result from computeRoomScores; worstWarrantyStatus is chosen in the order EXPIRED,
     * EXPIRING_SOON, ACTIVE, UNKNOWN.
     */
    data class RoomHealthScore(
        val room: String,
        val deviceCount: Int,
        val score: Int,
        val overdueTasks: Int,
        val overdueConsumables: Int,
        val worstWarrantyStatus: WarrantyStatus
    )

    /**
     * Bands shared by the health report and the interactive inspection: 90 and above, 75 and
     * above, 55 and above, and below 55.
     */
    enum class HealthLevel { EXCELLENT, GOOD, FAIR, WARNING }

    /**
     * penaltyPoints is subtracted from 100 once for each check item that
     * evaluateInteractiveInspection rates with this status.
     */
    enum class CheckItemStatus(val label: String, val penaltyPoints: Int) {
        NORMAL("正常", 0),
        NEED_CLEAN("需清理", 8),
        HAZARD("存在隐患", 18)
    }

    /**
     * Template for one of the seven standard check items; cleanTip or hazardTip becomes the
     * recommendation text when the item is marked NEED_CLEAN or HAZARD.
     */
    data class InspectionCheckItemTemplate(
        val id: String,
        val title: String,
        val guide: String,
        val cleanTip: String,
        val hazardTip: String
    )

    /**
     * Result of evaluateInteractiveInspection. suggestedTaskTitle is empty when every item is
     * normal, so a caller can test it to decide whether to offer a follow-up task.
     */
    data class InteractiveInspectionResult(
        val deviceId: String,
        val deviceName: String,
        val room: String,
        val score: Int,
        val level: HealthLevel,
        val normalCount: Int,
        val cleanCount: Int,
        val hazardCount: Int,
        val recommendations: List<String>,
        val summaryPlan: String,
        val suggestedTaskTitle: String,
        val suggestedTaskCategory: String
    )

    /**
     * paybackYears is positive infinity when there is no meaningful saving, and fiveYearNetSavings
     * can be negative.
     */
    data class UpgradePaybackResult(
        val oldAnnualKwh: Double,
        val oldAnnualCost: Double,
        val newAnnualKwh: Double,
        val newAnnualCost: Double,
        val annualSavedKwh: Double,
        val annualSavedYuan: Double,
        val paybackYears: Double,
        val fiveYearNetSavings: Double,
        val isWorthUpgrading: Boolean,
        val advice: String
    )

    /**
     * 多档阶梯电价构成。
     * 与 [computePowerCost] 的累计阶梯口径严格一致：
     * - 一档 0~240 度：基准电价
     * - 二档 241~400 度：+0.05 元/度
     * - 三档 >400 度：+0.30 元/度
     */
    data class TierBreakdown(
        val tier1AnnualKwh: Double,
        val tier1AnnualCost: Double,
        val tier2AnnualKwh: Double,
        val tier2AnnualCost: Double,
        val tier3AnnualKwh: Double,
        val tier3AnnualCost: Double,
        val totalAnnualKwh: Double,
        val totalAnnualCost: Double
    )

    /**
     * One pattern serves both formatting and parsing, so every date string the engine produces can
     * be read back by parseDate.
     */
    private const val DATE_PATTERN = "yyyy-MM-dd"
    /**
     * A fixed 24-hour day, used to turn the millisecond gap between two parsed dates into whole
     * days.
     */
    private const val MILLIS_PER_DAY = 1000L * 60 * 60 * 24

    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * calls; the result uses the default time zone and locale.
     */
    fun formatDate(millis: Long = System.currentTimeMillis()): String {
        val fmt = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        return fmt.format(Date(millis))
    }

    /**
     * Returns an empty string when baseDate is blank or not a valid yyyy-MM-dd date; a negative
     * offset moves the date backwards.
     */
    fun offsetDate(baseDate: String, offsetDays: Int): String {
        val base = parseDate(baseDate) ?: return ""
        val cal = Calendar.getInstance()
        cal.time = base
        // Adding to DAY_OF_YEAR lets Calendar carry across month and year boundaries. Adding 10
        // days to the 25th of a 31-day month lands on the 4th of the next month.
        cal.add(Calendar.DAY_OF_YEAR, offsetDays)
        val fmt = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        return fmt.format(cal.time)
    }

    /** 计算设备保养健康综合评分（0-100） */
    fun computeHealthScore(
        devices: List<Device>,
        tasks: List<InspectionTask>,
        consumables: List<ConsumableItem>,
        today: String = formatDate()
    ): HealthReport {
        val warrantyBase = computeWarrantyBaseScore(devices)
        val activeDevices = devices.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }
        val pendingTasks = tasks.count { !it.completed }
        // The same today string is used here and for consumables, so both overdue counts refer to
        // the same day.
        val overdueTasks = tasks.count { it.isOverdue(today) }
        val doneTasks = tasks.count { it.completed }
        // A consumable counts as overdue when its due date is today or earlier. Int.MAX_VALUE
        // marks an item whose last-replaced date is missing or unreadable, and such an item is
        // never counted.
        val overdueConsumables = consumables.count {
            val days = consumableRemainingDays(it, today)
            days != Int.MAX_VALUE && days <= 0
        }

        var score = warrantyBase
        // Each overdue task costs 6 points, capped at 30, and each overdue consumable costs 5,
        // capped at 20, so penalties can remove at most 50 points. Example: devices that are
        // ACTIVE, UNKNOWN and EXPIRED average 71; two overdue tasks and one overdue consumable
        // give 71 - 12 - 5 = 54, which is WARNING.
        score -= (overdueTasks * 6).coerceAtMost(30)
        score -= (overdueConsumables * 5).coerceAtMost(20)
        // The completion bonus of 2 per completed task, capped at 6, applies only when nothing is
        // overdue, so finishing other tasks cannot win back points while overdue work remains.
        if (overdueTasks == 0 && doneTasks > 0) score += (doneTasks * 2).coerceAtMost(6)
        // Clamping after the bonus keeps a perfect base of 100 from reaching 106.
        score = score.coerceIn(0, 100)

        val level = when {
            score >= 90 -> HealthLevel.EXCELLENT
            score >= 75 -> HealthLevel.GOOD
            score >= 55 -> HealthLevel.FAIR
            else -> HealthLevel.WARNING
        }

        // Room scores use their own uncapped penalty scheme, so a room can score well below the
        // household.
        val roomScores = computeRoomScores(devices, tasks, consumables, today)

        return HealthReport(
            score = score,
            level = level,
            warrantyScore = warrantyBase,
            activeDeviceCount = activeDevices,
            pendingInspectionCount = pendingTasks,
            overdueInspectionCount = overdueTasks,
            overdueConsumableCount = overdueConsumables,
            roomScores = roomScores
        )
    }

    /**
     * Groups devices by room and scores each room as the warranty base of its own devices minus 8
     * per overdue task and 6 per overdue consumable, with no caps. The rooms come back ordered
     * from lowest score upward, with ties broken by room name.
     */
    fun computeRoomScores(
        devices: List<Device>,
        tasks: List<InspectionTask>,
        consumables: List<ConsumableItem>,
        today: String = formatDate()
    ): List<RoomHealthScore> {
        // Tasks and consumables reach a room only through their deviceId. An item whose deviceId
        // is not among the devices, or whose device has a blank room, is counted in no room. If
        // two devices share an id, the room of the later one wins.
        val deviceRoomMap = devices.associate { it.id to it.room }
        // Devices with a blank room are left out, and the result is empty when no device has a
        // room.
        val byRoom = devices.filter { it.room.isNotBlank() }.groupBy { it.room }
        if (byRoom.isEmpty()) return emptyList()

        return byRoom.map { (room, roomDevices) ->
            val base = computeWarrantyBaseScore(roomDevices)
            val overdueTasks = tasks.count { it.isOverdue(today) && deviceRoomMap[it.deviceId] == room }
            val overdueConsumables = consumables.count {
                val days = consumableRemainingDays(it, today)
                days != Int.MAX_VALUE && days <= 0 && deviceRoomMap[it.deviceId] == room
            }
            // Example: a room with one ACTIVE device (base 100), two overdue tasks and one overdue
            // consumable scores 100 - 16 - 6 = 78. A fourth overdue task would bring it to 62.
            val score = (base - overdueTasks * 8 - overdueConsumables * 6).coerceIn(0, 100)
            // The conditions are tested in this order, so a single EXPIRED device sets the room's
            // status even when every other device is ACTIVE.
            val worstStatus = when {
                roomDevices.any { it.warrantyStatus() == WarrantyStatus.EXPIRED } -> WarrantyStatus.EXPIRED
                roomDevices.any { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON } -> WarrantyStatus.EXPIRING_SOON
                roomDevices.any { it.warrantyStatus() == WarrantyStatus.ACTIVE } -> WarrantyStatus.ACTIVE
                else -> WarrantyStatus.UNKNOWN
            }
            RoomHealthScore(
                room = room,
                deviceCount = roomDevices.size,
                score = score,
                overdueTasks = overdueTasks,
                overdueConsumables = overdueConsumables,
                worstWarrantyStatus = worstStatus
            )
        }.sortedWith(
            compareBy<RoomHealthScore> { it.score }
                .thenBy { it.room }
        )
    }

    /**
     * The due date is lastReplacedDate plus the cycle, with a zero or negative cycleDays treated
     * as 1 day. The result is an empty string when the last-replaced date is blank, or when
     * offsetDate cannot parse it.
     */
    fun consumableNextDueDate(item: ConsumableItem): String {
        if (item.lastReplacedDate.isBlank()) return ""
        return offsetDate(item.lastReplacedDate, item.cycleDays.coerceAtLeast(1))
    }

    /**
     * Whole days from today until the due date, negative once the date has passed. Int.MAX_VALUE
     * marks a due date or today that is missing or unparseable, so callers must check for it
     * before comparing.
     */
    fun consumableRemainingDays(item: ConsumableItem, today: String = formatDate()): Int {
        val due = consumableNextDueDate(item)
        if (due.isBlank()) return Int.MAX_VALUE
        val dueDate = parseDate(due) ?: return Int.MAX_VALUE
        val todayDate = parseDate(today) ?: return Int.MAX_VALUE
        // Both dates are midnights, so rounding drops the hour a daylight-saving change adds or
        // removes between them.
        return Math.round((dueDate.time - todayDate.time).toDouble() / MILLIS_PER_DAY).toInt()
    }

    /**
     * The share of the cycle still left, read like a gauge. An unknown due date reports a full
     * 100, and a due or overdue item reports 0. Example: 30 days left on a 90-day cycle gives 33.
     */
    fun consumableProgressPercent(item: ConsumableItem, today: String = formatDate()): Int {
        val cycle = item.cycleDays.coerceAtLeast(1)
        val remaining = consumableRemainingDays(item, today)
        if (remaining == Int.MAX_VALUE) return 100
        if (remaining <= 0) return 0
        return ((remaining.toDouble() / cycle.toDouble()) * 100).toInt().coerceIn(0, 100)
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1 in the default. December, January, February
     * and any value outside 1..12 all map to WINTER.
     */
    fun currentSeason(month1to12: Int = Calendar.getInstance().get(Calendar.MONTH) + 1): Season {
        return when (month1to12) {
            in 3..5 -> Season.SPRING
            in 6..8 -> Season.SUMMER
            in 9..11 -> Season.AUTUMN
            else -> Season.WINTER
        }
    }

    /**
     * Each season returns a fresh list of four items whose ids share a season prefix, and
     * createTasksForSeason filters on those ids.
     */
    fun seasonalChecklistTemplates(season: Season): List<SeasonalChecklistItem> {
        return when (season) {
            Season.SPRING -> listOf(
                SeasonalChecklistItem(
                    id = "sp_1",
                    title = "清洁洗衣机内筒与密封胶圈除霉",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "春季潮湿易滋生霉菌，建议桶自洁并擦干胶圈",
                    keywordHints = listOf("洗衣机", "洗烘")
                ),
                SeasonalChecklistItem(
                    id = "sp_2",
                    title = "清理空气净化器/除湿机滤网",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "回南天前清理初效滤网，检查湿度传感器",
                    keywordHints = listOf("净化器", "除湿", "空调")
                ),
                SeasonalChecklistItem(
                    id = "sp_3",
                    title = "检查厨电油烟机止逆阀与集油盒",
                    category = InspectionTask.CATEGORY_CLEAN,
                    suggestedTip = "清理油网与接油盒，防止高温异味",
                    keywordHints = listOf("油烟机", "灶", "厨")
                ),
                SeasonalChecklistItem(
                    id = "sp_4",
                    title = "排查插线板与卫生间防潮插座",
                    category = InspectionTask.CATEGORY_SAFETY,
                    suggestedTip = "测试漏电保护开关，保持干燥通风",
                    keywordHints = listOf("热水器", "智能马桶", "卫浴")
                )
            )
            Season.SUMMER -> listOf(
                SeasonalChecklistItem(
                    id = "su_1",
                    title = "清洗空调室内机滤网与蒸发器",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "制冷季前彻底除菌除尘，提升制冷效率省电 15%",
                    keywordHints = listOf("空调")
                ),
                SeasonalChecklistItem(
                    id = "su_2",
                    title = "清理冰箱背部/底部散热网并检查门封",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "夏季环境温度高，散热不良会显著增加压缩机功耗",
                    keywordHints = listOf("冰箱", "冰柜")
                ),
                SeasonalChecklistItem(
                    id = "su_3",
                    title = "更换或冲洗净水器前置/超滤滤芯",
                    category = InspectionTask.CATEGORY_CLEAN,
                    suggestedTip = "夏季用水量上升，防止滤芯堵塞或二次污染",
                    keywordHints = listOf("净水器", "饮水机")
                ),
                SeasonalChecklistItem(
                    id = "su_4",
                    title = "检查风扇/新风系统扇叶与风道",
                    category = InspectionTask.CATEGORY_ROUTINE,
                    suggestedTip = "清理积灰并确认摇头及调速档位正常",
                    keywordHints = listOf("风扇", "新风")
                )
            )
            Season.AUTUMN -> listOf(
                SeasonalChecklistItem(
                    id = "au_1",
                    title = "秋季地暖管道排空排气与分水器巡检",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "供暖前检查分水器阀门渗漏并排空气阻",
                    keywordHints = listOf("地暖", "壁挂炉", "采暖")
                ),
                SeasonalChecklistItem(
                    id = "au_2",
                    title = "热水器内胆除垢与镁棒状态检查",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "入冬前检测加热管水垢，保障恒温与安全",
                    keywordHints = listOf("热水器")
                ),
                SeasonalChecklistItem(
                    id = "au_3",
                    title = "检查空调制热四通阀与外机排水管",
                    category = InspectionTask.CATEGORY_ROUTINE,
                    suggestedTip = "切换制热模式试运行 15 分钟排查异响",
                    keywordHints = listOf("空调")
                ),
                SeasonalChecklistItem(
                    id = "au_4",
                    title = "清洗加湿器水箱与雾化片",
                    category = InspectionTask.CATEGORY_CLEAN,
                    suggestedTip = "干燥季启用前彻底除垢消毒",
                    keywordHints = listOf("加湿器")
                )
            )
            Season.WINTER -> listOf(
                SeasonalChecklistItem(
                    id = "wi_1",
                    title = "阳台洗衣机进水管与排水阀防冻检查",
                    category = InspectionTask.CATEGORY_SEASONAL,
                    suggestedTip = "寒潮前包扎保温棉并排空残留积水",
                    keywordHints = listOf("洗衣机", "阳台")
                ),
                SeasonalChecklistItem(
                    id = "wi_2",
                    title = "核查电暖器/油汀电源线及倾倒断电",
                    category = InspectionTask.CATEGORY_SAFETY,
                    suggestedTip = "大功率取暖设备切勿共用劣质插排",
                    keywordHints = listOf("取暖", "暖风机", "油汀")
                ),
                SeasonalChecklistItem(
                    id = "wi_3",
                    title = "检查燃气热水器强排烟道防倒风",
                    category = InspectionTask.CATEGORY_SAFETY,
                    suggestedTip = "确认烟道密封完好与防冻电辅热正常",
                    keywordHints = listOf("热水器", "燃气")
                ),
                SeasonalChecklistItem(
                    id = "wi_4",
                    title = "清理烘干机绒毛收集器与冷凝器",
                    category = InspectionTask.CATEGORY_CLEAN,
                    suggestedTip = "冬季烘干频次高，清理绒毛可降低耗电并防过热",
                    keywordHints = listOf("烘干", "洗衣机")
                )
            )
        }
    }

    /**
     * Builds one new InspectionTask per selected seasonal template. Each task is linked to the
     * first device, in list order, whose name, category or room contains any of the item's hints,
     * ignoring case; with no match the deviceId is empty. Every task shares dueDate, starts
     * incomplete, is marked LOCAL and carries the season label and tip in its note.
     */
    fun createTasksForSeason(
        season: Season,
        selectedItemIds: Set<String>,
        devices: List<Device>,
        dueDate: String = formatDate()
    ): List<InspectionTask> {
        val templates = seasonalChecklistTemplates(season)
        // Filtering happens only when the selection is non-empty, so an empty set selects every
        // template; ids that belong to another season match nothing.
        return templates.mapNotNull { item ->
            if (selectedItemIds.isNotEmpty() && item.id !in selectedItemIds) return@mapNotNull null
            val matchedDevice = devices.firstOrNull { device ->
                item.keywordHints.any { hint ->
                    device.name.contains(hint, ignoreCase = true) ||
                        device.category.contains(hint, ignoreCase = true) ||
                        device.room.contains(hint, ignoreCase = true)
                }
            }
            InspectionTask(
                deviceId = matchedDevice?.id ?: "",
                title = item.title,
                category = item.category,
                dueDate = dueDate,
                completed = false,
                syncState = InspectionTask.SYNC_STATE_LOCAL,
                note = "${season.label} · ${item.suggestedTip}"
            )
        }
    }

    /**
     * Estimates energy use and cost for one appliance. A negative wattage or rate is raised to 0,
     * hours are clamped to 0..24 and days per month to 1..31. With tier pricing, monthly kWh is
     * split into the 0-240, 240-400 and above-400 bands, charged at the base rate, +0.05 and
     * +0.30. Example: 1500 W for 8 h over 30 days is 360 kWh; 240 × 0.56 = 134.4 plus 120 × 0.61 =
     * 73.2 gives 207.6 yuan in the second tier, 6.92 per day and about 2525.8 per year.
     */
    fun computePowerCost(
        wattage: Double,
        hoursPerDay: Double,
        daysPerMonth: Int = 30,
        baseRatePerKwh: Double = 0.56,
        useTierPricing: Boolean = false
    ): PowerCostResult {
        val rate = baseRatePerKwh.coerceAtLeast(0.0)
        val dailyKwh = (wattage.coerceAtLeast(0.0) / 1000.0) * hoursPerDay.coerceIn(0.0, 24.0)
        val monthlyKwh = dailyKwh * daysPerMonth.coerceIn(1, 31)
        // Yearly kWh always uses 365 days and ignores daysPerMonth.
        val yearlyKwh = dailyKwh * 365.0

        var tierLabel = "固定电价"
        val monthlyCost = if (!useTierPricing) {
            rate * monthlyKwh
        } else {
            val t1 = monthlyKwh.coerceAtMost(240.0) * rate
            val t2 = (monthlyKwh - 240.0).coerceIn(0.0, 160.0) * (rate + 0.05)
            val t3 = (monthlyKwh - 400.0).coerceAtLeast(0.0) * (rate + 0.30)
            // The label names the highest band the month reaches. A month of exactly 240 or
            // exactly 400 stays in the lower band, because the tests are strictly greater-than.
            tierLabel = when {
                monthlyKwh > 400 -> "阶梯三档（>400度）"
                monthlyKwh > 240 -> "阶梯二档（241-400度）"
                else -> "阶梯一档（≤240度）"
            }
            t1 + t2 + t3
        }

        // Daily and yearly cost both derive from the month's cost, so with tier pricing the year
        // is priced as 365 days at the month's average rate. When daysPerMonth is 30 this matches
        // the yearly total from computeAnnualTierBreakdown.
        val dailyCost = monthlyCost / daysPerMonth.coerceIn(1, 31)
        return PowerCostResult(
            dailyKwh = dailyKwh,
            monthlyKwh = monthlyKwh,
            yearlyKwh = yearlyKwh,
            dailyCost = dailyCost,
            monthlyCost = monthlyCost,
            yearlyCost = dailyCost * 365.0,
            tierLabel = tierLabel
        )
    }

    /**
     * Seven fixed check items, returned as a new list on each call. evaluateInteractiveInspection
     * walks them in this order, which is also the order of its recommendations.
     */
    fun standardCheckItems(): List<InspectionCheckItemTemplate> = listOf(
        InspectionCheckItemTemplate(
            id = "chk_grounding",
            title = "电源插头与接地安全",
            guide = "核查插头无发黑松动、插排不过载、漏电保护按键跳闸正常",
            cleanTip = "清理插座灰尘并确认插头插紧防虚接发热",
            hazardTip = "立即断电停用，更换老化插排或联系电工检测接地线路"
        ),
        InspectionCheckItemTemplate(
            id = "chk_filter",
            title = "过滤网与风道洁净度",
            guide = "检查室内机滤网、排污口滤网或净化器初效网是否积灰堵塞",
            cleanTip = "拆洗过滤网并彻底阴干，清理风道积尘可降低能耗",
            hazardTip = "风道严重阻塞存在过热风险，建议拆机深度清洗"
        ),
        InspectionCheckItemTemplate(
            id = "chk_seal",
            title = "冷媒管路与水流密封",
            guide = "排查冰箱门封条吸合、进排水管接口及冷媒铜管包扎是否完好",
            cleanTip = "擦拭门封条油渍或紧固水管卡箍防轻微渗水",
            hazardTip = "发现漏水或制冷剂渗漏迹象，需立即预约售后补漏检修"
        ),
        InspectionCheckItemTemplate(
            id = "chk_heat",
            title = "散热系统与温控表现",
            guide = "确认外机/背部散热器无油垢遮挡，运行 15 分钟温控启停正常",
            cleanTip = "清理散热片及机身周边遮挡物，预留 10cm 散热空间",
            hazardTip = "机身局部异常过热或温控失灵，建议停机并登记报修工单"
        ),
        InspectionCheckItemTemplate(
            id = "chk_noise",
            title = "运行噪音与电机震动",
            guide = "听辨压缩机、风扇或脱水电机运行声音，确认底脚平稳无共振",
            cleanTip = "调平机身底脚减震垫，紧固松动外壳螺丝",
            hazardTip = "出现尖锐异响或剧烈抖动，需排查轴承/电机故障并报修"
        ),
        InspectionCheckItemTemplate(
            id = "chk_rust",
            title = "外观锈蚀与支架稳固",
            guide = "检查机身漆面、潮湿环境金属件及空调外机支架膨胀螺栓",
            cleanTip = "擦干表面冷凝水并做防潮防护，局部补涂防锈漆",
            hazardTip = "外机支架或承重部件严重锈蚀松动，请尽快安排高空加固"
        ),
        InspectionCheckItemTemplate(
            id = "chk_energy",
            title = "节能模式与待机功耗",
            guide = "核查温度设定区间（空调 26℃/冰箱 4℃）及长期不用时是否断电",
            cleanTip = "切换至节能/经济模式并开启定时待机管理",
            hazardTip = "老旧机型功耗异常偏高，建议测算换新回本周期或检测压缩机"
        )
    )

    /**
     * 交互式单机巡检：根据用户选择结果自动计算保养分、隐患与定制保养计划。
     */
    fun evaluateInteractiveInspection(
        deviceId: String,
        deviceName: String,
        room: String,
        selections: Map<String, CheckItemStatus>
    ): InteractiveInspectionResult {
        val items = standardCheckItems()
        var penalty = 0
        var normal = 0
        var clean = 0
        var hazard = 0
        val recommendations = mutableListOf<String>()
        // A template missing from selections counts as NORMAL, and selection keys that match no
        // template id are ignored, so an empty map scores 100.
        items.forEach { item ->
            val status = selections[item.id] ?: CheckItemStatus.NORMAL
            penalty += status.penaltyPoints
            when (status) {
                CheckItemStatus.NORMAL -> normal++
                CheckItemStatus.NEED_CLEAN -> {
                    clean++
                    recommendations.add("【需清理 · ${item.title}】${item.cleanTip}")
                }
                CheckItemStatus.HAZARD -> {
                    hazard++
                    recommendations.add("【隐患处置 · ${item.title}】${item.hazardTip}")
                }
            }
        }
        // Seven items at up to 18 points each can reach 126 points, so the clamp keeps the score
        // from going below 0. Example: two NEED_CLEAN and one HAZARD cost 16 + 18 = 34, giving 66,
        // which is FAIR.
        val maintenanceScore = (100 - penalty).coerceIn(0, 100)
        val level = when {
            maintenanceScore >= 90 -> HealthLevel.EXCELLENT
            maintenanceScore >= 75 -> HealthLevel.GOOD
            maintenanceScore >= 55 -> HealthLevel.FAIR
            else -> HealthLevel.WARNING
        }
        // A blank name is replaced here, and the replacement is also returned as deviceName, so
        // callers see the same name that appears in the task title.
        val safeName = deviceName.ifBlank { "全屋通用设备" }
        // Hazards outrank cleaning: any hazard makes both the category and the title about hazard
        // handling, even when other items also need cleaning.
        val suggestedTaskCategory = when {
            hazard > 0 -> InspectionTask.CATEGORY_SAFETY
            clean > 0 -> InspectionTask.CATEGORY_CLEAN
            else -> InspectionTask.CATEGORY_ROUTINE
        }
        val summaryPlan = if (recommendations.isEmpty()) {
            "全项检查均正常，建议维持每季度例行巡检。"
        } else {
            // Recommendations are joined one per line, in check-item order.
            recommendations.joinToString("\n")
        }
        val suggestedTaskTitle = when {
            hazard > 0 -> "隐患排查与报修：$safeName（${hazard} 项异常）"
            clean > 0 -> "深度清理保养：$safeName（${clean} 项待清理）"
            else -> ""
        }
        return InteractiveInspectionResult(
            deviceId = deviceId,
            deviceName = safeName,
            room = room,
            score = maintenanceScore,
            level = level,
            normalCount = normal,
            cleanCount = clean,
            hazardCount = hazard,
            recommendations = recommendations,
            summaryPlan = summaryPlan,
            suggestedTaskTitle = suggestedTaskTitle,
            suggestedTaskCategory = suggestedTaskCategory
        )
    }

    /**
     * 计算多档阶梯电价构成（与 [computePowerCost] 阶梯口径严格一致）。
     */
    fun computeAnnualTierBreakdown(
        wattage: Double,
        hoursPerDay: Double,
        baseRatePerKwh: Double = 0.56
    ): TierBreakdown {
        val rate = baseRatePerKwh.coerceAtLeast(0.0)
        val dailyKwh = (wattage.coerceAtLeast(0.0) / 1000.0) * hoursPerDay.coerceIn(0.0, 24.0)
        // The month is fixed at 30 days here, whereas computePowerCost takes daysPerMonth as a
        // parameter.
        val monthlyKwh = dailyKwh * 30.0
        // 各档月度用量
        val t1Monthly = monthlyKwh.coerceAtMost(240.0)
        val t2Monthly = (monthlyKwh - 240.0).coerceIn(0.0, 160.0)
        val t3Monthly = (monthlyKwh - 400.0).coerceAtLeast(0.0)
        // 折算为年度用量（×12.167 月）
        val yearFactor = 365.0 / 30.0
        val t1Annual = t1Monthly * yearFactor
        val t2Annual = t2Monthly * yearFactor
        val t3Annual = t3Monthly * yearFactor
        // 各档电价（一档基准 + 二档 +0.05 + 三档 +0.30）
        val t1Cost = t1Annual * rate
        val t2Cost = t2Annual * (rate + 0.05)
        val t3Cost = t3Annual * (rate + 0.30)
        return TierBreakdown(
            tier1AnnualKwh = t1Annual,
            tier1AnnualCost = t1Cost,
            tier2AnnualKwh = t2Annual,
            tier2AnnualCost = t2Cost,
            tier3AnnualKwh = t3Annual,
            tier3AnnualCost = t3Cost,
            totalAnnualKwh = t1Annual + t2Annual + t3Annual,
            totalAnnualCost = t1Cost + t2Cost + t3Cost
        )
    }

    /** 估算旧机/新机换新能效回本年限 */
    fun computeUpgradePayback(
        oldWattage: Double,
        newWattage: Double,
        hoursPerDay: Double,
        baseRatePerKwh: Double = 0.56,
        upgradeCostYuan: Double = 2200.0,
        useTierPricing: Boolean = true
    ): UpgradePaybackResult {
        // Both machines are priced with the same hours, rate, 30-day month and tier setting, so
        // wattage is the only difference between the two results.
        val old = computePowerCost(oldWattage, hoursPerDay, baseRatePerKwh = baseRatePerKwh, useTierPricing = useTierPricing)
        val new = computePowerCost(newWattage, hoursPerDay, baseRatePerKwh = baseRatePerKwh, useTierPricing = useTierPricing)
        val oldYearKwh = old.yearlyKwh
        val newYearKwh = new.yearlyKwh
        val oldYearCost = old.yearlyCost
        val newYearCost = new.yearlyCost
        // Savings are floored at 0, so a new machine that draws more power shows zero saving
        // rather than a negative one.
        val saveKwh = (oldYearKwh - newYearKwh).coerceAtLeast(0.0)
        val saveYuan = (oldYearCost - newYearCost).coerceAtLeast(0.0)
        val cost = upgradeCostYuan.coerceAtLeast(0.0)
        // A saving of 0.01 yuan or less counts as none, which avoids dividing by zero or by a tiny
        // number. Example: a 2200 yuan upgrade that saves 1000 a year pays back in 2.2 years,
        // falls in the strongest advice band, and nets 5000 - 2200 = 2800 over five years.
        val payback = if (saveYuan > 0.01) cost / saveYuan else Double.POSITIVE_INFINITY
        // This is computed even when there is no saving, in which case it equals minus the upgrade
        // cost.
        val fiveYearNet = saveYuan * 5.0 - cost
        val isWorth = saveYuan > 0.01 && payback <= 5.0
        // The bands are checked in order: no saving, payback within 2.5 years, within 5 years,
        // then anything longer. Only the second band shows the payback, formatted to one decimal
        // with the default locale.
        val advice = when {
            saveYuan <= 0.01 -> "新机功率未低于旧机，当前更换无法产生电费节省"
            payback <= 2.5 -> "强烈建议换新：高频高耗场景，约 ${String.format(Locale.getDefault(), "%.1f", payback)} 年即可收回净差价"
            payback <= 5.0 -> "建议适时换新：5 年周期内可净省电费并提升运行可靠性"
            else -> "暂缓单纯为省电换新：回本周期超过 5 年，建议优先做滤网/散热清洗降耗"
        }
        return UpgradePaybackResult(
            oldAnnualKwh = oldYearKwh,
            oldAnnualCost = oldYearCost,
            newAnnualKwh = newYearKwh,
            newAnnualCost = newYearCost,
            annualSavedKwh = saveKwh,
            annualSavedYuan = saveYuan,
            paybackYears = payback,
            fiveYearNetSavings = fiveYearNet,
            isWorthUpgrading = isWorth,
            advice = advice
        )
    }

    /**
     * Averages per-device warranty points (ACTIVE 100, UNKNOWN 80, EXPIRING_SOON 65, EXPIRED 35)
     * and truncates the result. An empty list scores 100. Example: one ACTIVE and one
     * EXPIRING_SOON device average 82.5, returned as 82.
     */
    private fun computeWarrantyBaseScore(devices: List<Device>): Int {
        if (devices.isEmpty()) return 100
        val sum = devices.sumOf { device ->
            when (device.warrantyStatus()) {
                WarrantyStatus.ACTIVE -> 100
                WarrantyStatus.UNKNOWN -> 80
                WarrantyStatus.EXPIRING_SOON -> 65
                WarrantyStatus.EXPIRED -> 35
            } as Int
        }
        return (sum / devices.size.toDouble()).toInt().coerceIn(0, 100)
    }

    /**
     * Blank text returns null before any formatter is built. With lenient mode off, out-of-range
     * fields such as a month of 13 are rejected instead of rolled over, and any parse failure
     * returns null.
     */
    private fun parseDate(text: String): Date? {
        if (text.isBlank()) return null
        return try {
            SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).apply {
                isLenient = false
            }.parse(text)
        } catch (e: Exception) {
            null
        }
    }
}
