/*
 * Click listener that forwards a tap to InspectionCenterFragment.handleTemplateClick, passing the
 * fragment, one check-item template and the three text views captured when it was built.
 */
package com.evvivan.warranty.ui.tools

import android.view.View
import android.widget.TextView
import com.evvivan.warranty.data.engine.InspectionScoreEngine

class InspectionCenterFragmentExternalSyntheticLambda0(
    val fragment: InspectionCenterFragment,
    val template: InspectionScoreEngine.InspectionCheckItemTemplate,
    val firstView: TextView,
    val secondView: TextView,
    val thirdView: TextView
) : View.OnClickListener {

    /**
     * The clicked view goes last, after the captured values.
     */
    override fun onClick(view: View) {
        InspectionCenterFragment.handleTemplateClick(fragment, template, firstView, secondView, thirdView, view)
    }
}
