/*
 * Orders tasks by their completed flag, and because false sorts before true, pending tasks come
 * first.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class TaskCompletedComparator : Comparator<InspectionTask> {
    override fun compare(a: InspectionTask, b: InspectionTask): Int {
        return compareValues(a.completed, b.completed)
    }
}
