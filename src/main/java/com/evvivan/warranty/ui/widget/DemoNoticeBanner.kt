/*
 * A banner that is shown only while demo data exists, with a button to clear that data. Its
 * visibility comes from DemoSeedInitializer.hasActiveDemoData() and is checked again at
 * construction, on attach, after a clear, and whenever DemoSeedInitializer or any of the five
 * repositories calls the shared observer registered while the view is attached. Clearing shows a
 * toast, tells the hosting MainActivity or ToolHostActivity, and then calls the optional listener.
 * The companion also walks fragment trees so that DemoRefreshable fragments can refresh.
 */
package com.evvivan.warranty.ui.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.evvivan.warranty.R
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.ui.main.MainActivity
import com.evvivan.warranty.ui.tools.ToolHostActivity

/** 演示体验说明条，无演示数据时 gone；数据变化或清除后自动刷新可见性 */
class DemoNoticeBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var onDemoClearedListener: ((clearedCount: Int) -> Unit)? = null

    /**
     * Kept as one field so that the same function instance passed to observe() is the one passed
     * to unobserve() on detach.
     */
    private val stateObserver: () -> Unit = { refreshVisibility() }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_demo_notice_banner, this, true)
        findViewById<TextView>(R.id.btn_demo_clear).setOnClickListener { performClearDemoData() }
        // Skipped in the layout editor, where the demo data source is not queried.
        if (!isInEditMode) {
            refreshVisibility()
        }
    }

    /** 外部追加清除后的回调，参数为清除的条数 */
    fun setOnDemoClearedListener(listener: ((clearedCount: Int) -> Unit)?) {
        onDemoClearedListener = listener
    }

    fun refreshVisibility() {
        // Any exception during the check counts as no demo data, so the banner hides instead of
        // crashing.
        val hasDemo = try {
            DemoSeedInitializer.hasActiveDemoData()
        } catch (e: Exception) {
            false
        }
        visibility = if (hasDemo) VISIBLE else GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        DemoSeedInitializer.observe(stateObserver)
        DeviceRepository.observe(stateObserver)
        RepairRepository.observe(stateObserver)
        InspectionRepository.observe(stateObserver)
        ConsumableRepository.observe(stateObserver)
        InspectionArchiveRepository.observe(stateObserver)
        refreshVisibility()
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            DemoSeedInitializer.unobserve(stateObserver)
            DeviceRepository.unobserve(stateObserver)
            RepairRepository.unobserve(stateObserver)
            InspectionRepository.unobserve(stateObserver)
            ConsumableRepository.unobserve(stateObserver)
            InspectionArchiveRepository.unobserve(stateObserver)
        }
        super.onDetachedFromWindow()
    }

    private fun performClearDemoData() {
        val cleared = DemoSeedInitializer.clearDemoData()
        // For example, 3 cleared rows give the success toast formatted with 3, while 0 gives the
        // nothing-to-clear toast.
        val message = if (cleared > 0) {
            context.getString(R.string.demo_clear_success_toast, cleared)
        } else {
            context.getString(R.string.demo_clear_none_toast)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        refreshVisibility()
        // The host activity and the listener are told only after the banner has updated its own
        // visibility.
        notifyHostActivity(context)
        onDemoClearedListener?.invoke(cleared)
    }

    companion object {
        fun notifyHostActivity(context: Context?) {
            when (val activity = findActivity(context)) {
                is MainActivity -> activity.notifyDemoDataChanged()
                is ToolHostActivity -> activity.notifyDemoDataChanged()
            }
        }

        fun refreshFragmentTree(fragmentManager: FragmentManager) {
            for (fragment in fragmentManager.fragments) {
                if (fragment is DemoRefreshable) {
                    fragment.refreshForDemoChange()
                }
                // Recursion reaches nested child fragments at any depth, but only through
                // fragments that are currently added.
                if (fragment.isAdded) {
                    refreshFragmentTree(fragment.childFragmentManager)
                }
            }
        }

        private fun findActivity(context: Context?): Activity? {
            var current: Context? = context
            // Unwraps ContextWrapper layers until an Activity appears. An application context ends
            // the loop and yields null, and then notifyHostActivity does nothing.
            while (current is ContextWrapper) {
                if (current is Activity) return current
                current = current.baseContext
            }
            return null
        }
    }
}
