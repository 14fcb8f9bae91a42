/*
 * Builds a plain-text export of every local record: it reads each repository once, derives
 * warranty reminders from the device list, then writes a count header and fixed sections into a
 * single StringBuilder. The sections come in this order: devices, repairs, reminders, inspections,
 * archives, consumables. Repair, inspection and consumable rows resolve device names on each row
 * through DeviceRepository.findById, so a dangling id prints a placeholder instead of failing.
 * Stored date strings are printed exactly as kept.
 */
package com.evvivan.warranty.util

import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 多实体纯文本全屋档案导出器。
 *
 * 把当前本地仓库里所有档案一次性平铺成可读纯文本，便于复制发送或保存。
 *
 * 设计要点：
 *  - 一次性覆盖所有实体（设备 / 维修 / 巡检 / 体检 / 耗材 / 提醒）；
 *  - 提醒列表不单独建仓库，从设备列表派生；
 *  - 设备档案：每条列出名称 / 品牌 / 型号 / 序列号 / 购买日期 / 保修期 / 到期
 *    日 / 房间 / 品类 / 价格 / 备注；空字段一律写"（无）"，避免出现空行。
 *  - 提醒区：把有保修到期日的设备按到期日排好。
 *  - 摘要头：导出时间 + 各实体条数一目了然，给收件人一个上下文。
 */
object TextExporter {

    /**
     * Used only for the header timestamp, to minute precision, with the device's default locale.
     */
    private val exportDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * 把当前本地仓库汇总成纯文本。
     *
     * @return 完整纯文本内容，可直接复制发送或保存
     */
    fun export(): String {
        // Every list is fetched once, before any text is written, so the header counts and the
        // section bodies come from the same snapshot. Reminders are derived from this same device
        // list, so their count never exceeds the device count.
        val devices = DeviceRepository.getAll()
        val repairs = RepairRepository.getAll()
        val inspections = InspectionRepository.getAll()
        val archives = InspectionArchiveRepository.getAll()
        val consumables = ConsumableRepository.getAll()
        val reminders = buildReminders(devices)

        val sb = StringBuilder()
        sb.appendLine("初霁家电保修 — 数据导出")
        sb.appendLine("导出时间：${exportDateFmt.format(Date())}")
        sb.appendLine("设备总数：${devices.size}")
        sb.appendLine("维修工单：${repairs.size}")
        sb.appendLine("巡检任务：${inspections.size}")
        sb.appendLine("体检档案：${archives.size}")
        sb.appendLine("耗材记录：${consumables.size}")
        sb.appendLine("提醒项数：${reminders.size}")
        sb.appendLine()

        // ── 设备档案 ──────────────────────────────
        sb.appendLine("=================== 设备档案（${devices.size} 台）===================")
        // Every section prints a single placeholder line when it is empty, so no title is left
        // without content.
        if (devices.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            devices.forEachIndexed { index, d ->
                sb.appendLine("[${index + 1}] ${d.name.ifBlank { "（未命名）" }}")
                sb.appendLine("    品牌：${d.brand.ifBlank { "（无）" }}")
                sb.appendLine("    型号：${d.model.ifBlank { "（无）" }}")
                sb.appendLine("    序列号：${d.serial.ifBlank { "（无）" }}")
                sb.appendLine("    购买日期：${d.purchaseDate.ifBlank { "（无）" }}")
                // Zero or negative months counts as absent. The end date below comes from the
                // device itself and is not recomputed here.
                sb.appendLine("    保修期：${if (d.warrantyMonths > 0) "${d.warrantyMonths} 个月" else "（无）"}")
                sb.appendLine("    到期日期：${d.warrantyEndDate().ifBlank { "（无）" }}")
                sb.appendLine("    房间：${d.room.ifBlank { "（无）" }}")
                sb.appendLine("    品类：${d.category.ifBlank { "（无）" }}")
                // Only a negative price counts as absent, so 0 prints ¥0.00 and 1299.5 prints
                // ¥1299.50. The decimal separator follows the default locale.
                sb.appendLine("    购买价：${if (d.price >= 0) String.format(Locale.getDefault(), "¥%.2f", d.price) else "（无）"}")
                sb.appendLine("    备注：${d.note.ifBlank { "（无）" }}")
                sb.appendLine()
            }
        }

        // ── 维修工单 ──────────────────────────────
        sb.appendLine("=================== 维修工单（${repairs.size} 条）===================")
        if (repairs.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            repairs.forEachIndexed { index, r ->
                val deviceName = DeviceRepository.findById(r.deviceId)?.name ?: "（已删除设备）"
                sb.appendLine("[${index + 1}] 关联设备：$deviceName")
                sb.appendLine("    维修日期：${r.repairDate.ifBlank { "（无）" }}")
                sb.appendLine("    状态：${r.status.ifBlank { "（无）" }}")
                // Cost has no absent check and is always printed, zero included.
                sb.appendLine("    费用：${String.format(Locale.getDefault(), "¥%.2f", r.cost)}")
                sb.appendLine("    故障描述：${r.faultDesc.ifBlank { "（无）" }}")
                sb.appendLine("    处理结果：${r.result.ifBlank { "（无）" }}")
                sb.appendLine("    服务商：${r.serviceProvider.ifBlank { "（无）" }}")
                sb.appendLine()
            }
        }

        // ── 提醒列表 ──────────────────────────────
        sb.appendLine("=================== 提醒列表（按到期排序）===================")
        if (reminders.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            // Each reminder is a single line with no trailing blank, which is why the blank line
            // is appended once after the loop.
            reminders.forEachIndexed { index, r ->
                sb.appendLine("[${index + 1}] ${r.expiryDate}  ${r.deviceName}  保修到期（${r.durationText}）")
            }
        }
        sb.appendLine()

        // ── 周期巡检 ──────────────────────────────
        sb.appendLine("=================== 周期巡检任务（${inspections.size} 项）===================")
        if (inspections.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            inspections.forEachIndexed { index, task ->
                val deviceName = if (task.deviceId.isBlank()) "全屋通用" else DeviceRepository.findById(task.deviceId)?.name ?: "（已删除设备）"
                sb.appendLine("[${index + 1}] ${task.title}")
                sb.appendLine("    类型：${task.category}  关联设备：$deviceName")
                sb.appendLine("    计划日期：${task.dueDate.ifBlank { "（无）" }}  状态：${if (task.completed) "已完成" else "待巡检"}")
                // The receipt line appears only when an id is present, so rows can differ in line
                // count.
                if (task.syncReceiptId.isNotBlank()) {
                    sb.appendLine("    存证回执：${task.syncReceiptId}")
                }
                sb.appendLine()
            }
        }

        // ── 交互式体检档案 ───────────────────────────────────
        sb.appendLine("=================== 交互式体检档案（${archives.size} 份）===================")
        if (archives.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            archives.forEachIndexed { index, record ->
                sb.appendLine("[${index + 1}] ${record.deviceName} · ${record.score} 分（${record.createdDate}）")
                if (record.syncReceiptId.isNotBlank()) {
                    sb.appendLine("    同步回执：${record.syncReceiptId}")
                }
                sb.appendLine()
            }
        }

        // ── 耗材周期记录 ───────────────────────────────
        sb.appendLine("=================== 耗材周期记录（${consumables.size} 项）===================")
        if (consumables.isEmpty()) {
            sb.appendLine("（无）")
        } else {
            consumables.forEachIndexed { index, item ->
                val deviceName = if (item.deviceId.isBlank()) "通用" else DeviceRepository.findById(item.deviceId)?.name ?: "（已删除设备）"
                // The next due date is computed by the engine from the item, and a blank result
                // prints as absent.
                val nextDue = InspectionScoreEngine.consumableNextDueDate(item).ifBlank { "（无）" }
                sb.appendLine("[${index + 1}] ${item.name}（$deviceName）")
                sb.appendLine("    周期：每 ${item.cycleDays} 天  上次更换：${item.lastReplacedDate.ifBlank { "（无）" }}  下次到期：$nextDue")
                sb.appendLine("    累计花费：${String.format(Locale.getDefault(), "¥%.2f", item.totalSpent)}")
                sb.appendLine()
            }
        }

        return sb.toString()
    }

    /**
     * One reminder row. sortKey holds the same string as expiryDate.
     */
    private data class ReminderItem(
        val expiryDate: String,
        val deviceName: String,
        val durationText: String,
        val sortKey: String,
    )

    /**
     * Skips devices with a blank end date or a null day count. Sorting compares strings, which
     * matches date order only for fixed-width year-first dates such as yyyy-MM-dd. sortedBy is
     * stable, so equal dates keep device-list order.
     */
    private fun buildReminders(devices: List<Device>): List<ReminderItem> {
        return devices.asSequence().mapNotNull { d ->
            val endDate = d.warrantyEndDate()
            if (endDate.isBlank()) return@mapNotNull null
            val days = d.daysUntilExpiry() ?: return@mapNotNull null
            ReminderItem(
                expiryDate = endDate,
                deviceName = d.name.ifBlank { "（未命名）" },
                durationText = humanizedDuration(days),
                sortKey = endDate,
            )
        }.sortedBy { it.sortKey }.toList()
    }

    /**
     * Treats a month as 30 days with integer division. For example, -5 gives "已过期 5 天", 0 gives
     * "已过期 0 天", 30 gives "30 天后", 45 gives 1 month, 365 gives 12 months, 366 gives "1 年 0 个月后",
     * and 400 gives 13 months, which prints as 1 year 1 month.
     */
    internal fun humanizedDuration(days: Long): String {
        return when {
            days <= 0 -> "已过期 ${-days} 天"
            days <= 30 -> "$days 天后"
            days <= 365 -> "${(days / 30).toInt()} 个月后"
            else -> {
                val months = (days / 30).toInt()
                val years = months / 12
                val rem = months % 12
                "$years 年 $rem 个月后"
            }
        }
    }
}
