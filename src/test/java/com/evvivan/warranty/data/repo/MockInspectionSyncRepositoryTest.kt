/*
 * MockInspectionSyncRepository: a task sync passes through SYNCING to SYNCED with an
 * INS-yyyyMMdd-NNNN receipt, an archive sync likewise with SYN-yyyyMMdd-NNNN (keeping the old receipt
 * while syncing), "sync all" takes only completed tasks not yet SYNCED, and the receipt formats.
 */
package com.evvivan.warranty.data.repo

import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.freshApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs the mock sync repository against a fresh app's demo data and records every state a task or
 * archive record passes through by observing its repository and reading the record back. Receipt
 * IDs are checked against today's date in yyyyMMdd form, and fixed inputs pin down the receipt
 * formatter's padding and truncation. The second test builds a mix of completed LOCAL, completed
 * SYNCING, already SYNCED and open tasks before calling sync-all.
 */
@RunWith(RobolectricTestRunner::class)
class MockInspectionSyncRepositoryTest {
    private val sync = MockInspectionSyncRepository
    /**
     * Uses the same pattern and default locale as the date part the receipts are expected to
     * carry, so the regexes below can embed it literally.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() {
        // Both tests pick their records out of the demo data, so they need the seeded store that
        // freshApp leaves behind.
        freshApp()
    }

    @Test
    fun `task and archive syncs go through SYNCING to SYNCED with a dated receipt`() = runBlocking {
        val task = InspectionRepository.getAll().first { !it.completed }
        val taskStates = mutableListOf<Pair<String, String>>()
        // The observer reads the task back on every notification, so the list holds one entry per
        // change; the two entries expected below mean the sync notifies exactly twice.
        InspectionRepository.observe { InspectionRepository.findById(task.id)!!.let { taskStates += it.syncState to it.syncReceiptId } }
        val receipt = sync.syncTask(task.id)
        assertTrue(receipt.receiptId, receipt.receiptId.matches(Regex("INS-$today-\\d{4}")))
        assertEquals(task.id, receipt.taskId)
        // The task had no receipt, so its SYNCING entry carries an empty one and only the SYNCED
        // entry carries the new receipt.
        assertEquals(listOf("SYNCING" to "", "SYNCED" to receipt.receiptId), taskStates)

        val archive = InspectionArchiveRepository.getAll().first()
        val archiveStates = mutableListOf<Pair<String, String>>()
        InspectionArchiveRepository.observe {
            InspectionArchiveRepository.findById(archive.id)!!.let { archiveStates += it.syncState to it.syncReceiptId }
        }
        val archiveReceipt = sync.syncArchive(archive.id)
        assertTrue(archiveReceipt.receiptId, archiveReceipt.receiptId.matches(Regex("SYN-$today-\\d{4}")))
        // Unlike the task, the archive's SYNCING entry still shows its earlier receipt; it is
        // replaced only when the state becomes SYNCED.
        assertEquals(listOf("SYNCING" to archive.syncReceiptId, "SYNCED" to archiveReceipt.receiptId), archiveStates)

        // Dashes are dropped from the date and the sequence is padded to four digits: 7 becomes
        // 0007.
        assertEquals("INS-20250615-0007", sync.formatReceiptId("2025-06-15", 7))
        // A short date is padded with zeros to eight digits ("2025" to "20250000"), and 12345
        // keeps only its last four digits, 2345.
        assertEquals("SYN-20250000-2345", sync.formatArchiveReceiptId("2025", 12345))
        // A negative sequence is written without its sign: -42 gives 0042.
        assertEquals("INS-20250615-0042", sync.formatReceiptId("20250615", -42))
    }

    @Test
    fun `sync all takes only completed tasks that are not yet SYNCED`() = runBlocking {
        val open = InspectionRepository.getAll().filter { !it.completed }
        InspectionRepository.toggleCompleted(open[0].id)
        InspectionRepository.toggleCompleted(open[1].id)
        // This task is completed but left SYNCING; sync-all excludes only SYNCED, so it still
        // counts as pending.
        InspectionRepository.markSyncState(open[1].id, InspectionTask.SYNC_STATE_SYNCING)
        // single() also asserts that the demo data holds exactly one SYNCED task.
        val alreadySynced = InspectionRepository.getAll().single { it.syncState == "SYNCED" }

        val receipts = sync.syncAllCompletedPending()
        assertEquals(setOf(open[0].id, open[1].id), receipts.map { it.taskId }.toSet())
        val after = InspectionRepository.getAll().associateBy { it.id }
        assertEquals(receipts.map { it.receiptId }, receipts.map { after.getValue(it.taskId).syncReceiptId })
        // The whole record is compared, so sync-all must not touch any field of a task that is
        // already SYNCED.
        assertEquals(alreadySynced, after.getValue(alreadySynced.id))
        assertTrue(open.drop(2).all { after.getValue(it.id).syncState == "LOCAL" })
    }
}
