/*
 * Models one inspection task for a device, covering its due date, completion and sync state. Every
 * field has a default, and the id and creation time are fixed when the task is constructed.
 */
package com.evvivan.warranty.data.model

import java.util.UUID

/**
 * 巡检任务。
 *
 * @param syncState  同步状态：LOCAL 本地待同步；SYNCING 同步中；SYNCED 已同步。
 */
data class InspectionTask(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var title: String = "",
    var category: String = CATEGORY_ROUTINE,
    var dueDate: String = "",
    var completed: Boolean = false,
    var completedAt: String = "",           // 完成日期
    var syncState: String = SYNC_STATE_LOCAL,
    var syncReceiptId: String = "",
    var note: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Dates compare as plain strings, so the order holds only when both use one zero-padded
     * format. Completed tasks and blank due dates are never overdue.
     */
    fun isOverdue(today: String): Boolean =
        !completed && dueDate.isNotBlank() && dueDate < today

    companion object {
        const val CATEGORY_ROUTINE = "周期巡检"
        const val CATEGORY_SEASONAL = "换季维保"
        const val CATEGORY_CLEAN = "清洁保养"
        const val CATEGORY_SAFETY = "安全排查"
        const val CATEGORY_CUSTOM = "自定义"

        val CATEGORIES = listOf(
            CATEGORY_ROUTINE, CATEGORY_SEASONAL, CATEGORY_CLEAN,
            CATEGORY_SAFETY, CATEGORY_CUSTOM
        )

        /**
         * syncState holds one of these three strings and starts at LOCAL.
         */
        const val SYNC_STATE_LOCAL = "LOCAL"
        const val SYNC_STATE_SYNCING = "SYNCING"
        const val SYNC_STATE_SYNCED = "SYNCED"
    }
}
