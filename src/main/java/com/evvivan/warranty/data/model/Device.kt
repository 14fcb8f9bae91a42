/*
 * Works out a device's warranty state from its purchase date and warranty months, and formats its
 * optional price. warrantyStatus calls daysUntilExpiry, which calls warrantyEndDate. A blank date,
 * zero or negative months, or an unparsable date therefore comes out as UNKNOWN. A negative price
 * means no price was entered.
 */
package com.evvivan.warranty.data.model

import java.util.UUID

data class Device(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",           // 设备名称
    var brand: String = "",          // 品牌
    var model: String = "",          // 型号
    var serial: String = "",         // 序列号
    var purchaseDate: String = "",   // 购入日期 yyyy-MM-dd
    var warrantyMonths: Int = 0,     // 质保月数
    var room: String = "",           // 所在房间
    var category: String = "",       // 品类
    var price: Double = -1.0,        // 购入价格(元), < 0 表示未填写
    var note: String = "",           // 备注
    val createdAt: Long = System.currentTimeMillis()
) {
    fun warrantyEndDate(): String {
        // With no date or months there is no end date, and the empty string tells daysUntilExpiry
        // to return null.
        if (purchaseDate.isBlank() || warrantyMonths <= 0) return ""
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val cal = java.util.Calendar.getInstance()
            cal.time = sdf.parse(purchaseDate)!!
            cal.add(java.util.Calendar.MONTH, warrantyMonths)
            sdf.format(cal.time)
        } catch (e: Exception) { "" }
    }

    fun daysUntilExpiry(): Long? {
        val end = warrantyEndDate()
        if (end.isBlank()) return null
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val endDate = sdf.parse(end)!!
            val today = java.util.Date()
            val diff = endDate.time - today.time
            // Both dates are milliseconds and the end date is parsed at midnight. Integer division
            // truncates toward zero, so 36 hours left gives 1 and 12 hours past gives 0. Both of
            // these count as EXPIRED or near it.
            diff / (1000 * 60 * 60 * 24)
        } catch (e: Exception) { null }
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            days <= 0 -> WarrantyStatus.EXPIRED
            // Exactly 90 days is EXPIRING_SOON and 91 is ACTIVE.
            days <= 90 -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    /** 价格显示：未填写返回空串，已填返回两位小数 */
    fun priceText(): String =
        if (price < 0) "" else String.format(java.util.Locale.getDefault(), "%.2f", price)

    /** 价格标签：未填写返回 ¥--，已填返回取整金额 */
    fun priceTagText(): String =
        if (price < 0) "¥--" else String.format(java.util.Locale.getDefault(), "¥%.0f", price)
}
