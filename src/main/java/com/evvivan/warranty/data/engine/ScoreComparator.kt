/*
 * Orders room health scores ascending by score alone; equal scores compare as 0, leaving their
 * relative order to whoever sorts them.
 */
package com.evvivan.warranty.data.engine

import kotlin.comparisons.compareValues

/**
 * 房间评分比较器
 * 按评分比较
 */
class ScoreComparator : Comparator<InspectionScoreEngine.RoomHealthScore> {
    override fun compare(
        o1: InspectionScoreEngine.RoomHealthScore,
        o2: InspectionScoreEngine.RoomHealthScore
    ): Int {
        return compareValues(o1.score, o2.score)
    }
}
