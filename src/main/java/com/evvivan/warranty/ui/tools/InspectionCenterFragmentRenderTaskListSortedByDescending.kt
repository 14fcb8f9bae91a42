/*
 * Orders tasks by completedAt descending, since b and a are swapped in compareValues and the
 * latest completion comes first.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class InspectionCenterFragmentRenderTaskListSortedByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as InspectionTask).completedAt, (a as InspectionTask).completedAt)
    }
}
