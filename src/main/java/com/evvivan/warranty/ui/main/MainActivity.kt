/*
 * Hosts four tab fragments in one container, driven by the bottom navigation, and keeps only the
 * chosen one visible. Every tab change goes through switchTab, whether it comes from a user tap or
 * from one of the public open methods. switchTab hides all other fragments, then either adds the
 * target under its tag on first use or shows the existing one, and commits synchronously. The open
 * methods then post a call to the decor view, so the host fragment they look up by the same tag
 * receives its page selection after the switch. currentTabId records the selected tab and survives
 * recreation through the saved state bundle.
 */
package com.evvivan.warranty.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.ui.tools.ToolHostActivity
import com.evvivan.warranty.ui.widget.DemoNoticeBanner

class MainActivity : AppCompatActivity() {

    lateinit var bottomNav: BottomNavigationView

    private var currentTabId: Int = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge, which is why the two inset listeners below pad the bottom bar and
        // size the status bar spacer themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Only the bottom padding changes, so padding from the layout on the other sides is
            // kept; the insets are returned unconsumed so other views still receive them.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.status_bar_spacer)) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Skips the layout param update when the height already matches, avoiding a relayout
            // on every insets dispatch.
            if (v.layoutParams.height != top) {
                v.updateLayoutParams { height = top }
            }
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }

        // On a fresh start the home tab is added and the menu is synced to it; after recreation
        // the fragment manager restores the fragments itself, so only currentTabId is read back.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_home)
            if (bottomNav.selectedItemId != R.id.tab_home) {
                bottomNav.selectedItemId = R.id.tab_home
            }
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_home)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // Unknown ids return without change; once state is saved a transaction could not be
        // committed, so the call is dropped.
        val targetTag = tagFor(tabId) ?: return
        if (supportFragmentManager.isStateSaved) return

        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // True when any fragment other than the target is visible, for example when two tabs are
        // shown at once.
        val hasHiddenOrDupVisible = supportFragmentManager.fragments
            .any { fragment -> fragment !== targetFragment && fragment.isVisible }
        val alreadyVisible = targetFragment?.isVisible == true && !hasHiddenOrDupVisible
        // Returns early only when the target is the sole visible fragment and is already recorded
        // as current; otherwise the transaction below restores correct visibility.
        if (alreadyVisible && currentTabId == tabId) return
        val transaction = supportFragmentManager.beginTransaction()
        // Hides every fragment other than the target, not only the previous tab.
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment !== targetFragment && !fragment.isHidden) {
                transaction.hide(fragment)
            }
        }
        // Fragments are created on first visit and reused afterwards, so each tab keeps its state
        // while hidden.
        if (targetFragment == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(targetFragment)
        }
        // commitNow makes the fragment findable by tag immediately, which the lookups in the open
        // methods rely on.
        transaction.commitNow()
        // Set only after a commit; the early returns leave it unchanged.
        currentTabId = tabId
    }

    /**
     * Switches first, then sets the menu selection. Setting the selection fires the item listener,
     * which calls switchTab again, but that second call returns early because the tab is already
     * visible and current.
     */
    private fun selectTab(tabId: Int) {
        switchTab(tabId)
        if (bottomNav.selectedItemId != tabId) {
            bottomNav.selectedItemId = tabId
        }
    }

    /**
     * Throws for any id not listed; switchTab never passes such an id because tagFor returns null
     * first.
     */
    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_home -> HomeFragment()
        R.id.tab_care_schedule -> CareScheduleHostFragment()
        R.id.tab_power_consumables -> PowerConsumableHostFragment()
        R.id.tab_service -> ServiceHubHostFragment()
        else -> error("Unknown tab id: $tabId")
    }

    /**
     * Tags link each tab id to its fragment in the manager; null marks an id that is not a tab.
     */
    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_home -> TAG_HOME
        R.id.tab_care_schedule -> TAG_CARE_SCHEDULE
        R.id.tab_power_consumables -> TAG_POWER_CONSUMABLES
        R.id.tab_service -> TAG_SERVICE
        else -> null
    }

    /** 切换到养护保养页并选中指定子页 */
    fun openCareSchedule(pageIndex: Int = 0, season: InspectionScoreEngine.Season? = null) {
        selectTab(R.id.tab_care_schedule)
        // Posting defers the call until the current message finishes; if no fragment with this tag
        // is found, the as? cast yields null and the call is skipped.
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_CARE_SCHEDULE) as? CareScheduleHostFragment)
                ?.selectPage(pageIndex, season)
        }
    }

    /** 耗材备件页 */
    fun openPowerConsumables(pageIndex: Int = 0) {
        selectTab(R.id.tab_power_consumables)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_POWER_CONSUMABLES) as? PowerConsumableHostFragment)
                ?.selectPage(pageIndex)
        }
    }

    /** 切换到服务页并编辑指定设备 */
    fun navigateToDevicesAndEdit(deviceId: String) {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.editDevice(deviceId)
        }
    }

    /**
     * Selects page 0 of the service host; openOrderCenter, openBrandSupport and openMoreSettings
     * use pages 1, 2 and 3 of the same host.
     */
    fun openDevicesTab() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.selectPage(0)
        }
    }

    fun openAddDevice() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.openAddDevice()
        }
    }

    fun openOrderCenter() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.selectPage(1)
        }
    }

    fun openAddOrder() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.openAddOrder()
        }
    }

    fun openBrandSupport() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.selectPage(2)
        }
    }

    fun openMoreSettings() {
        selectTab(R.id.tab_service)
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_SERVICE) as? ServiceHubHostFragment)
                ?.selectPage(3)
        }
    }

    fun openInteractiveInspection() {
        // Passes the fixed tool type TOOL_INSPECTION to the same launcher that openTool uses.
        ToolHostActivity.start(this, ToolHostActivity.TOOL_INSPECTION)
    }

    fun openTool(toolType: String) {
        ToolHostActivity.start(this, toolType)
    }

    fun notifyDemoDataChanged() {
        // Returns without work once the activity is finishing or destroyed, so late calls do not
        // touch its fragment manager.
        if (isFinishing || isDestroyed) return
        DemoNoticeBanner.refreshFragmentTree(supportFragmentManager)
    }

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val TAG_HOME = "tag_home"
        private const val TAG_CARE_SCHEDULE = "tag_care_schedule"
        private const val TAG_POWER_CONSUMABLES = "tag_power_consumables"
        private const val TAG_SERVICE = "tag_service"
    }
}
