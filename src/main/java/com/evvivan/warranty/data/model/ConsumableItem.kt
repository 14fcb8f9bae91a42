package com.evvivan.warranty.data.model

import java.util.UUID

/**
 * 耗材替换项
 * @param cycleDays 周期天数
 */
data class ConsumableItem(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",            // 关联设备ID
    var name: String = "",
    var cycleDays: Int = 90,
    var unitPrice: Double = 0.0,
    var lastReplacedDate: String = "",
    var totalSpent: Double = 0.0,         // 累计支出
    var historyDates: MutableList<String> = mutableListOf(),
    val createdAt: Long = System.currentTimeMillis()
)
