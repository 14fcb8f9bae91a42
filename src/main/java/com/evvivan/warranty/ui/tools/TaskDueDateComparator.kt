/*
 * Orders tasks by dueDate ascending through compareValues, which places a null value before any
 * non-null one.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class TaskDueDateComparator : Comparator<InspectionTask> {
    override fun compare(a: InspectionTask, b: InspectionTask): Int {
        return compareValues(a.dueDate, b.dueDate)
    }
}
