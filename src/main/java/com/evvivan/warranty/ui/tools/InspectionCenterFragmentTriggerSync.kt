/*
 * Syncs one task by id and, if the fragment is still attached after the suspending call, shows a
 * toast with the receipt id in the formatted message.
 */
package com.evvivan.warranty.ui.tools

import android.widget.Toast
import com.evvivan.warranty.R
import com.evvivan.warranty.data.repo.MockInspectionSyncRepository

internal suspend fun InspectionCenterFragment.triggerSync(taskId: String) {
    val receipt = MockInspectionSyncRepository.syncTask(taskId)
    if (isAdded) {
        Toast.makeText(requireContext(), getString(R.string.inspection_sync_synced_fmt, receipt.receiptId), Toast.LENGTH_SHORT).show()
    }
}
