/*
 * Adds a tiebreak to a previous comparator, so tasks are ordered by dueDate ascending only when
 * that comparator returns 0.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class TaskDueDateTieBreakComparator(private val previous: Comparator<InspectionTask>) : Comparator<InspectionTask> {
    override fun compare(a: InspectionTask, b: InspectionTask): Int {
        // For example, two pending tasks tie on completed, so the earlier dueDate comes first.
        return previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.dueDate, b.dueDate)
    }
}
