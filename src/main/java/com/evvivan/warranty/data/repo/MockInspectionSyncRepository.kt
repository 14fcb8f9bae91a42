/*
 * Simulates uploading inspection tasks and archives. Each sync marks the record SYNCING in its own
 * repository, suspends for a fixed delay, then marks it SYNCED with a generated receipt id and
 * returns a receipt. The receipt id joins the local date, written as yyyyMMdd, with a random
 * four-digit code through the format helpers. syncAllCompletedPending picks every completed task
 * that is not yet SYNCED and passes each one to syncTask, one after another.
 */
package com.evvivan.warranty.data.repo

import com.evvivan.warranty.data.model.InspectionTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * 质检同步的 Mock 实现。
 */
object MockInspectionSyncRepository {

    data class SyncReceipt(
        val receiptId: String,
        val syncedAt: Long,
        val taskId: String
    )

    data class ArchiveSyncReceipt(
        val receiptId: String,
        val syncedAt: Long,
        val archiveId: String
    )

    /**
     * Every sync suspends for this long between the SYNCING and SYNCED marks.
     */
    private const val MOCK_DELAY_MS = 450L

    /**
     * 模拟同步单张质检单。
     *
     * 流程：
     *  1. 标记 [InspectionRepository] 中目标任务的 syncState 为 SYNCING
     *  2. 延迟 [MOCK_DELAY_MS] 模拟网络
     *  3. 生成 receiptId = "INS-{yyyyMMdd}-{4位随机数}"
     *  4. 标记同步成功，返回回执
     *
     * syncedAt 使用当前系统时间。
     */
    suspend fun syncTask(taskId: String): SyncReceipt {
        InspectionRepository.markSyncState(taskId, InspectionTask.SYNC_STATE_SYNCING)
        delay(MOCK_DELAY_MS)

        // The same timestamp drives both the receipt's syncedAt and its date part, so the two
        // always agree.
        val syncedAt = System.currentTimeMillis()
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(syncedAt))
        // The upper bound is exclusive, so the code falls in 1000..9999 and always has four digits
        // without relying on the %04d padding.
        val random = Random.nextInt(1000, 10000)
        val receiptId = formatReceiptId(today, random)

        InspectionRepository.markSyncState(taskId, InspectionTask.SYNC_STATE_SYNCED, receiptId)

        return SyncReceipt(
            receiptId = receiptId,
            syncedAt = syncedAt,
            taskId = taskId
        )
    }

    /**
     * 模拟同步完整质检档案。
     */
    suspend fun syncArchive(archiveId: String): ArchiveSyncReceipt {
        // This follows the same steps as syncTask but works on InspectionArchiveRepository and
        // uses the SYN- receipt prefix.
        InspectionArchiveRepository.markSyncState(archiveId, "SYNCING")
        delay(MOCK_DELAY_MS)

        val syncedAt = System.currentTimeMillis()
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(syncedAt))
        val random = Random.nextInt(1000, 10000)
        val receiptId = formatArchiveReceiptId(today, random)

        InspectionArchiveRepository.markSyncState(archiveId, "SYNCED", receiptId)

        return ArchiveSyncReceipt(
            receiptId = receiptId,
            syncedAt = syncedAt,
            archiveId = archiveId
        )
    }

    suspend fun syncAllCompletedPending(): List<SyncReceipt> {
        // Only tasks already marked SYNCED are skipped, so a task left in SYNCING is picked up and
        // synced again.
        val pending = InspectionRepository.getAll().filter {
            it.completed && it.syncState != InspectionTask.SYNC_STATE_SYNCED
        }
        // map calls the suspending syncTask one task at a time, so the delays add up: three
        // pending tasks take about 1350 ms.
        return pending.map { syncTask(it.id) }
    }

    /** 回执格式：INS-{yyyyMMdd}-{4位编号} */
    fun formatReceiptId(dateCompact: String, code4Digits: Int): String =
        "INS-${dateCompact.filter { it.isDigit() }.take(8).padEnd(8, '0')}-%04d"
            .format(Locale.US, (code4Digits % 10000).let { if (it < 0) -it else it })

    /** 档案回执格式：SYN-{yyyyMMdd}-{4位编号} */
    fun formatArchiveReceiptId(dateCompact: String, code4Digits: Int): String =
        "SYN-${dateCompact.filter { it.isDigit() }.take(8).padEnd(8, '0')}-%04d"
            .format(Locale.US, (code4Digits % 10000).let { if (it < 0) -it else it })
}
