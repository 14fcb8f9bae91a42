/*
 * Wraps any score comparator and breaks its ties by room, so pairing it with ScoreComparator
 * orders by score, then room.
 */
package com.evvivan.warranty.data.engine

import kotlin.comparisons.compareValues

/**
 * 房间比较器
 * 先按基础比较器比较
 * 结果相同时：按房间比较
 */
class RoomTieBreakComparator(
    private val baseComparator: Comparator<InspectionScoreEngine.RoomHealthScore>
) : Comparator<InspectionScoreEngine.RoomHealthScore> {
    override fun compare(
        o1: InspectionScoreEngine.RoomHealthScore,
        o2: InspectionScoreEngine.RoomHealthScore
    ): Int {
        val cmp = baseComparator.compare(o1, o2)
        // A non-zero base result decides outright, e.g. scores 60 vs 80 return negative before
        // rooms are compared.
        if (cmp != 0) return cmp
        return compareValues(o1.room, o2.room)
    }
}
