/*
 * Click listener that forwards a tap to InspectionCenterFragment.handleTemplateClick, passing the
 * fragment, one check-item template and its row's normal, clean and hazard buttons.
 */
package com.evvivan.warranty.ui.tools

import android.view.View
import android.widget.TextView
import com.evvivan.warranty.data.engine.InspectionScoreEngine

class TemplateStatusClickListener(
    val fragment: InspectionCenterFragment,
    val template: InspectionScoreEngine.InspectionCheckItemTemplate,
    val normalView: TextView,
    val cleanView: TextView,
    val hazardView: TextView
) : View.OnClickListener {

    /**
     * The clicked view goes last, after the row's values.
     */
    override fun onClick(view: View) {
        InspectionCenterFragment.handleTemplateClick(fragment, template, normalView, cleanView, hazardView, view)
    }
}
