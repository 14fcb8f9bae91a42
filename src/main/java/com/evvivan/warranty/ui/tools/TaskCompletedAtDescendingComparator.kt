/*
 * Orders tasks by completedAt descending, since b and a are swapped in compareValues and the
 * latest completion comes first.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class TaskCompletedAtDescendingComparator : Comparator<InspectionTask> {
    override fun compare(a: InspectionTask, b: InspectionTask): Int {
        return compareValues(b.completedAt, a.completedAt)
    }
}
