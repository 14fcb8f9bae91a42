/*
 * Orders tasks by their completed flag, and because false sorts before true, pending tasks come
 * first.
 */
package com.evvivan.warranty.ui.tools

import com.evvivan.warranty.data.model.InspectionTask
import java.util.Comparator

internal class InspectionCenterFragmentRenderTaskListCompareBy<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as InspectionTask).completed, (b as InspectionTask).completed)
    }
}
