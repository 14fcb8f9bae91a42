/*
 * Seeds demo devices, repairs, inspection tasks, consumables and inspection archives into five
 * repositories, and records the ids of those records in MMKV so they can later be recognised and
 * removed without touching user data. Three MMKV keys hold the state: a seeded flag, the
 * serialized id set, and a tracking-initialized flag. On installs that have neither the id key nor
 * the tracking flag, ensureLegacyDemoIdsTracked rebuilds the id set from existing data through
 * detectLegacyDemoIds. Each query calls that check first. Every public mutation finishes by
 * setting both flags and notifying the callbacks registered through observe.
 */
package com.evvivan.warranty.data.repo

import com.evvivan.warranty.data.engine.DemoRecordTracker
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.util.MMKVStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 首次安装注入演示数据，并追踪、恢复与清理演示记录
 */
object DemoSeedInitializer {
    /**
     * Once true, seedIfFirstRun never seeds again; every public mutator sets it, so clearing data
     * never causes a later automatic reseed.
     */
    private const val KEY_DEMO_SEEDED = "demo_seeded_v1"
    /**
     * Holds the id set serialized by DemoRecordTracker; the key merely existing, even with an
     * empty set, stops legacy detection from running.
     */
    private const val KEY_DEMO_RECORD_IDS = "demo_record_ids_v1"
    private const val KEY_DEMO_TRACKING_INITIALIZED = "demo_record_tracking_init_v1"

    /**
     * A plain unsynchronized list; callbacks are run in registration order by notifyListeners.
     */
    private val listeners = mutableListOf<() -> Unit>()

    fun observe(callback: () -> Unit) {
        // A callback already in the list is not added twice, so unobserve must receive the same
        // callback passed here.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /**
     * Seeds only when all five repositories are empty; otherwise existing records are treated as
     * user data and only legacy id recovery runs.
     */
    fun seedIfFirstRun() {
        if (MMKVStore.getBoolean(KEY_DEMO_SEEDED, false)) {
            ensureLegacyDemoIdsTracked()
            return
        }
        val hasAny =
            DeviceRepository.getAll().isNotEmpty() ||
                RepairRepository.getAll().isNotEmpty() ||
                InspectionRepository.getAll().isNotEmpty() ||
                InspectionArchiveRepository.getAll().isNotEmpty() ||
                ConsumableRepository.getAll().isNotEmpty()
        if (!hasAny) {
            val demoIds = seedDemoRecords()
            saveTrackedIds(demoIds)
        } else {
            ensureLegacyDemoIdsTracked()
        }
        // Both flags are set on either branch, so this method seeds at most once per install.
        MMKVStore.putBoolean(KEY_DEMO_SEEDED, true)
        MMKVStore.putBoolean(KEY_DEMO_TRACKING_INITIALIZED, true)
        notifyListeners()
    }

    /**
     * Seeds a fresh full set of demo records even if some already exist, then unions the new ids
     * with the previously tracked ones so older demo records stay recognisable.
     */
    fun restoreDemoData() {
        val demoIds = seedDemoRecords()
        val merged = DemoRecordTracker.mergeIds(getTrackedIds(), demoIds)
        saveTrackedIds(merged)
        MMKVStore.putBoolean(KEY_DEMO_SEEDED, true)
        MMKVStore.putBoolean(KEY_DEMO_TRACKING_INITIALIZED, true)
        notifyListeners()
    }

    /**
     * Runs legacy recovery first so the answer is correct even if seedIfFirstRun has not yet been
     * called.
     */
    fun isDemoRecord(id: String): Boolean {
        ensureLegacyDemoIdsTracked()
        return DemoRecordTracker.isDemoRecord(id, getTrackedIds())
    }

    /**
     * Hands the tracked ids and the current ids of all five repositories to DemoRecordTracker,
     * which decides whether any tracked record still exists.
     */
    fun hasActiveDemoData(): Boolean {
        ensureLegacyDemoIdsTracked()
        return DemoRecordTracker.hasActiveDemoData(
            getTrackedIds(),
            DeviceRepository.getAll().map { it.id },
            RepairRepository.getAll().map { it.id },
            InspectionRepository.getAll().map { it.id },
            ConsumableRepository.getAll().map { it.id },
            InspectionArchiveRepository.getAll().map { it.id }
        )
    }

    /**
     * The removal plan from planSafeRemoval decides which records are deleted; the return value is
     * the sum of the counts reported by each deleteByIds call, e.g. 5 devices plus 2 repairs gives
     * 7.
     */
    fun clearDemoData(): Int {
        ensureLegacyDemoIdsTracked()
        val trackedIds = getTrackedIds()
        val plan = DemoRecordTracker.planSafeRemoval(
            trackedIds,
            DeviceRepository.getAll(),
            RepairRepository.getAll(),
            InspectionRepository.getAll(),
            ConsumableRepository.getAll(),
            InspectionArchiveRepository.getAll()
        )
        var removedCount = 0
        // Repositories with nothing planned are skipped entirely rather than called with an empty
        // list.
        if (plan.deviceIds.isNotEmpty()) {
            removedCount += DeviceRepository.deleteByIds(plan.deviceIds)
        }
        if (plan.repairIds.isNotEmpty()) {
            removedCount += RepairRepository.deleteByIds(plan.repairIds)
        }
        if (plan.taskIds.isNotEmpty()) {
            removedCount += InspectionRepository.deleteByIds(plan.taskIds)
        }
        if (plan.consumableIds.isNotEmpty()) {
            removedCount += ConsumableRepository.deleteByIds(plan.consumableIds)
        }
        if (plan.archiveIds.isNotEmpty()) {
            removedCount += InspectionArchiveRepository.deleteByIds(plan.archiveIds)
        }
        // The tracked set is emptied even for tracked records the plan left in place, so from now
        // on those count as user data.
        saveTrackedIds(emptySet())
        MMKVStore.putBoolean(KEY_DEMO_SEEDED, true)
        MMKVStore.putBoolean(KEY_DEMO_TRACKING_INITIALIZED, true)
        notifyListeners()
        return removedCount
    }

    /**
     * Wipes every repository, not just demo records, and leaves an empty id set behind.
     */
    fun clearAllDataAndFlag() {
        DeviceRepository.clearAll()
        RepairRepository.clearAll()
        InspectionRepository.clearAll()
        InspectionArchiveRepository.clearAll()
        ConsumableRepository.clearAll()
        // Writing an empty set keeps the id key present, so legacy detection will not rediscover
        // anything later.
        saveTrackedIds(emptySet())
        // 清空后置为“已初始化”，避免首次进入应用时又被自动注入 Demo。
        MMKVStore.putBoolean(KEY_DEMO_SEEDED, true)
        MMKVStore.putBoolean(KEY_DEMO_TRACKING_INITIALIZED, true)
        notifyListeners()
    }

    private fun getTrackedIds(): Set<String> {
        // A missing key reads as the empty string, which parseIds turns into the set.
        return DemoRecordTracker.parseIds(MMKVStore.getString(KEY_DEMO_RECORD_IDS, ""))
    }

    private fun saveTrackedIds(ids: Collection<String>) {
        MMKVStore.putString(KEY_DEMO_RECORD_IDS, DemoRecordTracker.serializeIds(ids))
    }

    // 尚未记录演示 ID 时，从现有数据中识别旧版注入的演示记录
    private fun ensureLegacyDemoIdsTracked() {
        // Recovery runs at most once: it is skipped as soon as either the tracking flag or the id
        // key exists.
        val alreadyInitialized = MMKVStore.getBoolean(KEY_DEMO_TRACKING_INITIALIZED, false)
        val hasTrackingKey = MMKVStore.contains(KEY_DEMO_RECORD_IDS)
        if (alreadyInitialized || hasTrackingKey) return
        val recoveredIds = DemoRecordTracker.detectLegacyDemoIds(
            DeviceRepository.getAll(),
            RepairRepository.getAll(),
            InspectionRepository.getAll(),
            ConsumableRepository.getAll(),
            InspectionArchiveRepository.getAll()
        )
        // Saved even when nothing was recovered, which together with the flag below marks
        // detection as done.
        saveTrackedIds(recoveredIds)
        MMKVStore.putBoolean(KEY_DEMO_TRACKING_INITIALIZED, true)
    }

    private fun notifyListeners() {
        // Iterates a copy so a callback can call observe or unobserve during notification without
        // a concurrent modification error.
        listeners.toList().forEach { it.invoke() }
    }

    /**
     * Builds 5 devices, 2 repairs, 5 tasks, 4 consumables and 3 archives, all dated relative to
     * the current date and linked to devices by id. It then returns the 19 new ids in insertion
     * order.
     */
    private fun seedDemoRecords(): Set<String> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = fmt.format(Calendar.getInstance().time)
        // Purchase dates pair with warrantyMonths to cover different warranty states: dev5 bought
        // 34 months ago with 36 months of warranty is about 2 months from expiry, dev6 at 28
        // months against 24 has expired, and dev1 at 18 against 72 is well inside.
        val purchaseDate1 = monthsAgo(fmt, 18)
        val purchaseDate5 = monthsAgo(fmt, 34)
        val purchaseDate6 = monthsAgo(fmt, 28)
        val purchaseDate7 = monthsAgo(fmt, 10)
        val purchaseDate8 = monthsAgo(fmt, 8)

        val dev1 = Device(name = "客厅格力变频空调", brand = "格力", model = "KFR-35GW", serial = "GL2025AC8801", purchaseDate = purchaseDate1, warrantyMonths = 72, room = "客厅", category = "空气水暖", price = 3699.0, note = "含外机不锈钢支架，电子发票存于家庭邮箱")
        val dev5 = Device(name = "厨房海尔双门冰箱", brand = "海尔", model = "BCD-470WDPG", serial = "HR2023FR4702", purchaseDate = purchaseDate5, warrantyMonths = 36, room = "厨房", category = "大家电", price = 4299.0, note = "即将过保，建议尽快排查门封条")
        val dev6 = Device(name = "阳台美的滚筒洗衣机", brand = "美的", model = "MD100V33B", serial = "MD2023WS1009", purchaseDate = purchaseDate6, warrantyMonths = 24, room = "阳台", category = "清洁护理", price = 2599.0, note = "洗烘一体机，每 2 个月做一次桶自洁")
        val dev7 = Device(name = "卫浴史密斯电热水器", brand = "A.O.史密斯", model = "EWH-60E9", serial = "AO2025WH6015", purchaseDate = purchaseDate7, warrantyMonths = 60, room = "卫浴", category = "空气水暖", price = 2899.0, note = "8 年内胆包换，每 2 年检测一次镁棒")
        val dev8 = Device(name = "卧室小米空气净化器", brand = "小米", model = "AC-M16-SC", serial = "XM2025AP1608", purchaseDate = purchaseDate8, warrantyMonths = 24, room = "卧室", category = "空气水暖", price = 899.0, note = "睡眠档静音运行，每 6 个月更换复合滤芯")
        DeviceRepository.add(dev8)
        DeviceRepository.add(dev7)
        DeviceRepository.add(dev6)
        DeviceRepository.add(dev5)
        DeviceRepository.add(dev1)

        // Repair dates are offsets from today: a completed repair at -45 and a pending one at -2.
        val repair1 = Repair(deviceId = dev6.id, repairDate = InspectionScoreEngine.offsetDate(today, -45), cost = 180.0, faultDesc = "脱水阶段排水泵有轻微异响", result = "上门清理排污口硬币异物并更换密封圈", serviceProvider = "美的官方售后", status = Repair.STATUS_DONE)
        val repair2 = Repair(deviceId = dev5.id, repairDate = InspectionScoreEngine.offsetDate(today, -2), cost = 0.0, faultDesc = "冷藏室右下角门封条闭合略松", result = "已登记保修期内上门检测预约", serviceProvider = "海尔智家服务", status = Repair.STATUS_PENDING)
        RepairRepository.add(repair2)
        RepairRepository.add(repair1)

        // The date digits without dashes feed the sync receipt id of the one already-synced task.
        val todayCompact = today.replace("-", "")
        // Task due dates are spread around today: task2 at offset -3 stays incomplete, so it is
        // overdue; task3 is due today; task4 is completed at -6 against a due date of -7 and
        // marked SYNCED.
        val task1 = InspectionTask(deviceId = dev1.id, title = "清洗客厅空调室内机滤网", category = InspectionTask.CATEGORY_SEASONAL, dueDate = InspectionScoreEngine.offsetDate(today, 2), completed = false, syncState = InspectionTask.SYNC_STATE_LOCAL, note = "拆下滤网清水冲洗阴干后复位")
        val task2 = InspectionTask(deviceId = dev5.id, title = "检查冰箱门封条吸附与背部散热", category = InspectionTask.CATEGORY_ROUTINE, dueDate = InspectionScoreEngine.offsetDate(today, -3), completed = false, syncState = InspectionTask.SYNC_STATE_LOCAL, note = "过保前做一次全面检查")
        val task3 = InspectionTask(deviceId = dev6.id, title = "清理洗衣机右下角排污口滤网", category = InspectionTask.CATEGORY_CLEAN, dueDate = today, completed = false, syncState = InspectionTask.SYNC_STATE_LOCAL, note = "清理毛絮积水，避免排水堵塞")
        val task4 = InspectionTask(deviceId = dev7.id, title = "测试热水器漏电保护插头复位按钮", category = InspectionTask.CATEGORY_SAFETY, dueDate = InspectionScoreEngine.offsetDate(today, -7), completed = true, completedAt = "${InspectionScoreEngine.offsetDate(today, -6)} 10:30", syncState = InspectionTask.SYNC_STATE_SYNCED, syncReceiptId = MockInspectionSyncRepository.formatReceiptId(todayCompact, 1024), note = "试验跳闸灵敏度正常")
        val task5 = InspectionTask(deviceId = dev8.id, title = "除尘卧室净化器颗粒物传感器", category = InspectionTask.CATEGORY_CLEAN, dueDate = InspectionScoreEngine.offsetDate(today, 5), completed = false, syncState = InspectionTask.SYNC_STATE_LOCAL, note = "使用棉签轻拭激光测尘窗")
        // Tasks are stored in one batch in a mixed order unlike their creation order.
        InspectionRepository.addAll(listOf(task3, task2, task1, task5, task4))

        // Each historyDates starts with lastReplacedDate and steps back by cycleDays. c1, last
        // replaced at -95 on a 90 cycle, is already past its cycle; c3 at -20 on 180 is not.
        val c1 = ConsumableItem(deviceId = dev1.id, name = "空调防尘抗菌过滤网", cycleDays = 90, unitPrice = 39.0, lastReplacedDate = InspectionScoreEngine.offsetDate(today, -95), totalSpent = 78.0, historyDates = mutableListOf(InspectionScoreEngine.offsetDate(today, -95), InspectionScoreEngine.offsetDate(InspectionScoreEngine.offsetDate(today, -95), -90)))
        val c2 = ConsumableItem(deviceId = dev6.id, name = "洗衣机槽专用除垢剂", cycleDays = 60, unitPrice = 25.0, lastReplacedDate = InspectionScoreEngine.offsetDate(today, -53), totalSpent = 50.0, historyDates = mutableListOf(InspectionScoreEngine.offsetDate(today, -53), InspectionScoreEngine.offsetDate(InspectionScoreEngine.offsetDate(today, -53), -60)))
        val c3 = ConsumableItem(deviceId = dev8.id, name = "米家 HEPA 复合滤芯", cycleDays = 180, unitPrice = 149.0, lastReplacedDate = InspectionScoreEngine.offsetDate(today, -20), totalSpent = 149.0, historyDates = mutableListOf(InspectionScoreEngine.offsetDate(today, -20)))
        val c4 = ConsumableItem(deviceId = dev5.id, name = "冰箱草本净味活性炭盒", cycleDays = 90, unitPrice = 29.0, lastReplacedDate = InspectionScoreEngine.offsetDate(today, -35), totalSpent = 58.0, historyDates = mutableListOf(InspectionScoreEngine.offsetDate(today, -35), InspectionScoreEngine.offsetDate(InspectionScoreEngine.offsetDate(today, -35), -90)))
        ConsumableRepository.add(c3)
        ConsumableRepository.add(c4)
        ConsumableRepository.add(c2)
        ConsumableRepository.add(c1)

        // Summary entries are separated by newlines. The date gets a clock time appended, and the
        // receipt id is built from the same archive date's digits.
        val archive1 = InspectionArchiveRecord(
            deviceId = dev6.id,
            deviceName = dev6.name,
            room = dev6.room,
            score = 74,
            normalCount = 5,
            cleanCount = 1,
            hazardCount = 1,
            summaryPlan = "【需清理 · 过滤网与风道洁净度】清理排污口毛絮\n【隐患处置 · 运行噪音与电机震动】调平底脚并检查排水泵异物",
            createdDate = InspectionScoreEngine.offsetDate(today, -40) + " 19:20",
            syncState = "SYNCED",
            syncReceiptId = MockInspectionSyncRepository.formatArchiveReceiptId(InspectionScoreEngine.offsetDate(today, -40).replace("-", ""), 2108)
        )
        val archive2 = InspectionArchiveRecord(
            deviceId = dev5.id,
            deviceName = dev5.name,
            room = dev5.room,
            score = 84,
            normalCount = 5,
            cleanCount = 2,
            hazardCount = 0,
            summaryPlan = "【需清理 · 冷媒管路与水流密封】擦拭门封条油渍防漏冷\n【需清理 · 散热系统与温控表现】清理背部散热网积灰",
            createdDate = InspectionScoreEngine.offsetDate(today, -18) + " 14:10",
            syncState = "SYNCED",
            syncReceiptId = MockInspectionSyncRepository.formatArchiveReceiptId(InspectionScoreEngine.offsetDate(today, -18).replace("-", ""), 3541)
        )
        val archive3 = InspectionArchiveRecord(
            deviceId = dev1.id,
            deviceName = dev1.name,
            room = dev1.room,
            score = 92,
            normalCount = 6,
            cleanCount = 1,
            hazardCount = 0,
            summaryPlan = "【需清理 · 过滤网与风道洁净度】冲洗室内机防尘过滤网",
            createdDate = InspectionScoreEngine.offsetDate(today, -5) + " 09:45",
            syncState = "SYNCED",
            syncReceiptId = MockInspectionSyncRepository.formatArchiveReceiptId(InspectionScoreEngine.offsetDate(today, -5).replace("-", ""), 4892)
        )
        // Archives are stored newest first in one batch.
        InspectionArchiveRepository.addAll(listOf(archive3, archive2, archive1))

        // linkedSetOf keeps this order; the ids are read from the already-built objects, so they
        // match what the repositories received.
        return linkedSetOf(
            dev1.id, dev5.id, dev6.id, dev7.id, dev8.id,
            repair1.id, repair2.id,
            task1.id, task2.id, task3.id, task4.id, task5.id,
            c1.id, c2.id, c3.id, c4.id,
            archive1.id, archive2.id, archive3.id
        )
    }

    /**
     * Calendar.add on MONTH clamps the day to the end of a shorter target month, e.g. going back
     * from the 31st into a 30-day month yields the 30th.
     */
    private fun monthsAgo(format: SimpleDateFormat, months: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -months)
        return format.format(cal.time)
    }
}
