/*
 * A single screen hosts one of four tool fragments, chosen by a type string. start puts that type
 * in the intent, and onCreate uses it to set both the toolbar title and the fragment to show. A
 * missing or unknown type falls back to the inspection tool in both places. Child screens can call
 * notifyDemoDataChanged to refresh the demo notices across the fragment tree.
 */
package com.evvivan.warranty.ui.tools

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.evvivan.warranty.R
import com.evvivan.warranty.ui.widget.DemoNoticeBanner

/**
 * 工具二级页宿主（独立 Activity + Toolbar 返回）。
 */
class ToolHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subpage_host)

        val toolType = intent.getStringExtra(EXTRA_TOOL_TYPE) ?: TOOL_INSPECTION
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = titleFor(toolType)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.subpage_fragment_container, fragmentFor(toolType))
                .commit()
        }
    }

    /** 刷新当前二级页内的演示数据提示。 */
    fun notifyDemoDataChanged() {
        // Refreshing is skipped once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        DemoNoticeBanner.refreshFragmentTree(supportFragmentManager)
    }

    /**
     * Keep this mapping in step with fragmentFor, so each type gets a matching title and screen.
     */
    private fun titleFor(type: String): String = when (type) {
        TOOL_SEASONAL -> getString(R.string.tool_seasonal_title)
        TOOL_CONSUMABLE -> getString(R.string.tool_consumable_title)
        TOOL_POWER -> getString(R.string.tool_power_title)
        else -> getString(R.string.tool_inspection_title)
    }

    private fun fragmentFor(type: String): Fragment = when (type) {
        TOOL_SEASONAL -> SeasonalCareFragment()
        TOOL_CONSUMABLE -> ConsumableTrackerFragment()
        TOOL_POWER -> PowerCostFragment()
        else -> InspectionCenterFragment()
    }

    companion object {
        private const val EXTRA_TOOL_TYPE = "extra_tool_type"

        const val TOOL_SEASONAL = "seasonal"
        const val TOOL_CONSUMABLE = "consumable"
        const val TOOL_POWER = "power"
        const val TOOL_INSPECTION = "inspection"

        fun start(context: Context, toolType: String) {
            context.startActivity(
                Intent(context, ToolHostActivity::class.java).putExtra(EXTRA_TOOL_TYPE, toolType),
            )
        }
    }
}
