/*
 * Pure logic behind DemoSeedInitializer's tracking of demo records: it turns the tracked id set into
 * one string and back, tells whether an id or any stored record is a demo one, plans which demo
 * records can be removed without leaving user data pointing at nothing, and recognises demo records
 * that an older install seeded without tracking. It reads no storage itself; callers pass in the
 * tracked ids and the repositories' current contents. References between records are
 * Repair / InspectionTask / ConsumableItem / InspectionArchiveRecord -> Device by deviceId, and
 * InspectionArchiveRecord -> InspectionTask by linkedTaskId.
 */
package com.evvivan.warranty.data.engine

import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair

/**
 * 演示记录追踪：序列化、识别、安全清理与旧版演示数据识别
 */
object DemoRecordTracker {

    /** Record ids are UUIDs, which never contain this separator. */
    private const val SEPARATOR = ","

    /**
     * Ids of the records to delete, per repository. A set may be empty when nothing of that kind
     * is to go.
     */
    data class RemovalPlan(
        val deviceIds: Set<String>,
        val repairIds: Set<String>,
        val taskIds: Set<String>,
        val consumableIds: Set<String>,
        val archiveIds: Set<String>
    )

    // ---------- 序列化 ----------
    /** Joins the ids in iteration order, dropping blanks; an empty collection gives "". */
    fun serializeIds(ids: Collection<String>): String =
        ids.filter { it.isNotBlank() }.distinct().joinToString(SEPARATOR)

    /** A null, empty or blank string gives the empty set; order of the string is kept. */
    fun parseIds(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) return emptySet()
        return raw.split(SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toCollection(LinkedHashSet())
    }

    /** Union keeping the order of [existing] first, then the new ids. */
    fun mergeIds(existing: Set<String>, added: Collection<String>): Set<String> =
        LinkedHashSet<String>(existing).apply { addAll(added) }

    // ---------- 查询 ----------
    fun isDemoRecord(id: String, tracked: Set<String>): Boolean = id.isNotBlank() && id in tracked

    /** True when at least one tracked id is still present in any of the five repositories. */
    fun hasActiveDemoData(
        tracked: Set<String>,
        deviceIds: Collection<String>,
        repairIds: Collection<String>,
        taskIds: Collection<String>,
        consumableIds: Collection<String>,
        archiveIds: Collection<String>
    ): Boolean {
        if (tracked.isEmpty()) return false
        return listOf(deviceIds, repairIds, taskIds, consumableIds, archiveIds)
            .any { ids -> ids.any { it in tracked } }
    }

    // ---------- 安全清理 ----------
    /**
     * Plans removal of every tracked record that exists, except those a user record (one whose id
     * is not tracked) still points to: a demo task linked from a user archive stays, and a demo
     * device stays when a user repair, task, consumable or archive, or a demo task kept for that
     * reason, refers to it by deviceId. So user data never loses its device or task.
     */
    fun planSafeRemoval(
        tracked: Set<String>,
        devices: List<Device>,
        repairs: List<Repair>,
        tasks: List<InspectionTask>,
        consumables: List<ConsumableItem>,
        archives: List<InspectionArchiveRecord>
    ): RemovalPlan {
        if (tracked.isEmpty()) {
            return RemovalPlan(emptySet(), emptySet(), emptySet(), emptySet(), emptySet())
        }
        val userRepairs = repairs.filter { it.id !in tracked }
        val userTasks = tasks.filter { it.id !in tracked }
        val userConsumables = consumables.filter { it.id !in tracked }
        val userArchives = archives.filter { it.id !in tracked }

        // 用户体检档案关联的演示任务保留
        val keptTaskIds = userArchives.map { it.linkedTaskId }.filter { it in tracked }.toSet()
        val keptTasks = tasks.filter { it.id in keptTaskIds }

        // 仍被用户记录（及上面保留的任务）引用的演示设备保留
        val referencedDeviceIds = HashSet<String>().apply {
            userRepairs.forEach { add(it.deviceId) }
            userTasks.forEach { add(it.deviceId) }
            keptTasks.forEach { add(it.deviceId) }
            userConsumables.forEach { add(it.deviceId) }
            userArchives.forEach { add(it.deviceId) }
        }

        return RemovalPlan(
            deviceIds = devices.map { it.id }
                .filter { it in tracked && it !in referencedDeviceIds }.toCollection(LinkedHashSet()),
            repairIds = repairs.map { it.id }.filter { it in tracked }.toCollection(LinkedHashSet()),
            taskIds = tasks.map { it.id }
                .filter { it in tracked && it !in keptTaskIds }.toCollection(LinkedHashSet()),
            consumableIds = consumables.map { it.id }.filter { it in tracked }.toCollection(LinkedHashSet()),
            archiveIds = archives.map { it.id }.filter { it in tracked }.toCollection(LinkedHashSet())
        )
    }

    // ---------- 旧版演示数据识别 ----------
    /*
     * Older installs seeded the same records as DemoSeedInitializer.seedDemoRecords but kept no id
     * list. Ids are random UUIDs and dates are relative to the seeding day, so records are told by
     * the fixed text the seed writes: two fields per kind, which a user is unlikely to type
     * identically. These literals must match seedDemoRecords.
     */

    /** 演示设备：型号 + 序列号 */
    private val LEGACY_DEVICES = setOf(
        "KFR-35GW" to "GL2025AC8801",
        "BCD-470WDPG" to "HR2023FR4702",
        "MD100V33B" to "MD2023WS1009",
        "EWH-60E9" to "AO2025WH6015",
        "AC-M16-SC" to "XM2025AP1608"
    )

    /** 演示维修：故障描述 + 售后服务商 */
    private val LEGACY_REPAIRS = setOf(
        "脱水阶段排水泵有轻微异响" to "美的官方售后",
        "冷藏室右下角门封条闭合略松" to "海尔智家服务"
    )

    /** 演示巡检任务：标题 + 备注 */
    private val LEGACY_TASKS = setOf(
        "清洗客厅空调室内机滤网" to "拆下滤网清水冲洗阴干后复位",
        "检查冰箱门封条吸附与背部散热" to "过保前做一次全面检查",
        "清理洗衣机右下角排污口滤网" to "清理毛絮积水，避免排水堵塞",
        "测试热水器漏电保护插头复位按钮" to "试验跳闸灵敏度正常",
        "除尘卧室净化器颗粒物传感器" to "使用棉签轻拭激光测尘窗"
    )

    /** 演示耗材：名称 + 周期天数 */
    private val LEGACY_CONSUMABLES = setOf(
        "空调防尘抗菌过滤网" to 90,
        "洗衣机槽专用除垢剂" to 60,
        "米家 HEPA 复合滤芯" to 180,
        "冰箱草本净味活性炭盒" to 90
    )

    /** 演示体检档案：设备名称 + 处置摘要 */
    private val LEGACY_ARCHIVES = setOf(
        "阳台美的滚筒洗衣机" to "【需清理 · 过滤网与风道洁净度】清理排污口毛絮\n【隐患处置 · 运行噪音与电机震动】调平底脚并检查排水泵异物",
        "厨房海尔双门冰箱" to "【需清理 · 冷媒管路与水流密封】擦拭门封条油渍防漏冷\n【需清理 · 散热系统与温控表现】清理背部散热网积灰",
        "客厅格力变频空调" to "【需清理 · 过滤网与风道洁净度】冲洗室内机防尘过滤网"
    )

    /** Ids of the records that match a seeded signature, in repository order, devices first. */
    fun detectLegacyDemoIds(
        devices: List<Device>,
        repairs: List<Repair>,
        tasks: List<InspectionTask>,
        consumables: List<ConsumableItem>,
        archives: List<InspectionArchiveRecord>
    ): Set<String> {
        val ids = LinkedHashSet<String>()
        devices.filter { (it.model to it.serial) in LEGACY_DEVICES }.mapTo(ids) { it.id }
        repairs.filter { (it.faultDesc to it.serviceProvider) in LEGACY_REPAIRS }.mapTo(ids) { it.id }
        tasks.filter { (it.title to it.note) in LEGACY_TASKS }.mapTo(ids) { it.id }
        consumables.filter { (it.name to it.cycleDays) in LEGACY_CONSUMABLES }.mapTo(ids) { it.id }
        archives.filter { (it.deviceName to it.summaryPlan) in LEGACY_ARCHIVES }.mapTo(ids) { it.id }
        return ids
    }
}
