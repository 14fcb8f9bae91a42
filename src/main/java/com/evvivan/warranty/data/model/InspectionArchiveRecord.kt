/*
 * Holds one inspection result for a device as an immutable record. It copies the device name and
 * room, keeps counts and a score that starts at 100, and has sync fields that start as LOCAL with
 * empty receipt and task ids.
 */
package com.evvivan.warranty.data.model

import java.util.UUID

data class InspectionArchiveRecord(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val deviceName: String = "",
    val room: String = "",
    val score: Int = 100,
    val normalCount: Int = 0,
    val cleanCount: Int = 0,
    val hazardCount: Int = 0,
    val summaryPlan: String = "",
    val createdDate: String = "",
    val syncState: String = "LOCAL",
    val syncReceiptId: String = "",
    val linkedTaskId: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
