/*
 * Names the warranty states a device can be classified into.
 */
package com.evvivan.warranty.data.model

enum class WarrantyStatus {
    ACTIVE,       // 保修期内
    EXPIRING_SOON, // 即将到期
    EXPIRED,      // 已过期
    UNKNOWN       // 缺日期信息
}
