/*
 * Syncs a saved inspection archive by id, then re-enables the save button and shows a dialog with
 * the device, room, score and receipt id. A non-blank linked task id means a follow-up task was
 * created, so the dialog names the suggested task title. Otherwise it reports that every item was
 * normal.
 */
package com.evvivan.warranty.ui.tools

import androidx.appcompat.app.AlertDialog
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.repo.MockInspectionSyncRepository

internal suspend fun InspectionCenterFragment.syncSavedArchive(
    archive: InspectionArchiveRecord,
    linkedTaskId: String,
    result: InspectionScoreEngine.InteractiveInspectionResult
) {
    val receipt = MockInspectionSyncRepository.syncArchive(archive.id)
    // Returning here when detached skips both the button reset and the dialog, because
    // requireContext would throw.
    if (!isAdded) return
    btnSaveArchive.isEnabled = true
    btnSaveArchive.text = getString(R.string.inspection_save_archive_btn)

    // For example, an empty linkedTaskId selects the all-normal line.
    val followUpHint = if (linkedTaskId.isNotBlank()) {
        "\n• 已自动向「巡检日程」生成待办：${result.suggestedTaskTitle}"
    } else {
        "\n• 全项正常，无需额外生成清理/报修待办"
    }

    AlertDialog.Builder(requireContext())
        .setTitle("体检档案已同步存证")
        .setMessage(
            "受检对象：${result.deviceName}（${result.room}）\n" +
                "本次评分：${result.score} 分\n" +
                "同步回执：${receipt.receiptId}$followUpHint"
        )
        .setPositiveButton(R.string.common_confirm, null)
        .show()
}
