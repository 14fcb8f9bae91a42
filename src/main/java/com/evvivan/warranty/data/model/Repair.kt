/*
 * Models one repair record linked to a device by deviceId. Every field has a default, so a record
 * can be created empty.
 */
package com.evvivan.warranty.data.model

import java.util.UUID

/**
 * 维修记录
 */
data class Repair(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var repairDate: String = "",  // 维修日期
    var cost: Double = 0.0,       // 维修花费
    var faultDesc: String = "",   // 故障描述
    var result: String = "",      // 处理结果
    var serviceProvider: String = "",  // 售后服务商
    var status: String = STATUS_DONE,  // 维修状态
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * status stores one of these strings, and STATUSES keeps them in pending-to-cancelled order.
     * New records default to STATUS_DONE.
     */
    companion object {
        const val STATUS_PENDING = "待处理"
        const val STATUS_REPAIRING = "维修中"
        const val STATUS_DONE = "已完成"
        const val STATUS_CANCELLED = "已取消"

        val STATUSES = listOf(STATUS_PENDING, STATUS_REPAIRING, STATUS_DONE, STATUS_CANCELLED)
    }
}
