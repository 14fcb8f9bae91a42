/*
 * Orders tasks by dueDate ascending through compareValues, which places a null value before any
 * non-null one.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class InspectionCenterFragmentRenderTaskListSortedBy<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as InspectionTask).dueDate, (b as InspectionTask).dueDate)
    }
}
