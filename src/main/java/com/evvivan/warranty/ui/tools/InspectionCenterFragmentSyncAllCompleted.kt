/*
 * Disables the sync-all button and shows a progress label while every completed pending item is
 * synced, then restores the button and shows a toast with the number of synced items.
 */
package com.evvivan.warranty.ui.tools

import android.widget.Toast
import com.evvivan.warranty.R
import com.evvivan.warranty.data.repo.MockInspectionSyncRepository

internal suspend fun InspectionCenterFragment.syncAllCompleted() {
    btnSyncAll.isEnabled = false
    btnSyncAll.text = getString(R.string.inspection_sync_ing)
    val result = MockInspectionSyncRepository.syncAllCompletedPending()
    // The suspending sync may finish after the fragment is detached, and getString and
    // requireContext would then throw, so the button and toast are touched only while it is added.
    if (!isAdded) return
    btnSyncAll.isEnabled = true
    btnSyncAll.text = getString(R.string.inspection_sync_all_btn)
    Toast.makeText(requireContext(), "已完成 ${result.size} 项模拟云端存证同步", Toast.LENGTH_SHORT).show()
}
