/*
 * The repositories' change-and-notify rules: each saves before it notifies and puts new records
 * first, ignores an update of an unknown id, and deleteByIds counts only what it removed; the task
 * repository's completion toggle, sync marks and batch order; the consumable repository's
 * replacement record; TagRepository's defaults (covering the demo data's rooms and categories),
 * refusal of duplicates and blanks, protected defaults, removal of a custom one and reset.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.evvivan.warranty.App
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.freshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs one shared script over all five record repositories, then checks the task repository's
 * completion and sync rules, the consumable repository's replacement bookkeeping and
 * TagRepository's tag lists. The shared script observes a repository and captures the raw stored
 * JSON at each notification, which proves the save happens before the notify. Each test starts
 * from freshApp's demo data and uses its first records and default tags as baselines.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * Reads the JSON a repository wrote under key from the key-value store's "mmkv.default"
     * preferences file, or returns "" when nothing is stored.
     */
    private fun stored(key: String) =
        app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE).getString(key, "").orEmpty()

    /**
     * Gathers one repository's operations as lambdas so the same steps can run against every
     * repository, whatever its record type.
     */
    private class Repo(
        val key: String,
        val ids: () -> List<String>,
        val add: () -> String,
        val changeUnknown: () -> Unit,
        val deleteByIds: (Set<String>) -> Int,
        val observe: (() -> Unit) -> Unit
    )

    /**
     * The changeUnknown lambdas target the id "unknown": an update, plus markSyncState for tasks,
     * and only markSyncState for archives. None of them may save or notify.
     */
    private val repos = listOf(
        Repo("devices_json_v1", { DeviceRepository.getAll().map { it.id } }, { Device(name = "n").also { DeviceRepository.add(it) }.id },
            { DeviceRepository.update(Device(id = "unknown")) }, DeviceRepository::deleteByIds, DeviceRepository::observe),
        Repo("repairs_json_v1", { RepairRepository.getAll().map { it.id } }, { Repair().also { RepairRepository.add(it) }.id },
            { RepairRepository.update(Repair(id = "unknown")) }, RepairRepository::deleteByIds, RepairRepository::observe),
        Repo("inspections_json_v1", { InspectionRepository.getAll().map { it.id } }, { InspectionTask().also { InspectionRepository.add(it) }.id },
            { InspectionRepository.update(InspectionTask(id = "unknown")); InspectionRepository.markSyncState("unknown", "SYNCED") },
            InspectionRepository::deleteByIds, InspectionRepository::observe),
        Repo("inspection_archives_json_v1", { InspectionArchiveRepository.getAll().map { it.id } },
            { InspectionArchiveRecord().also { InspectionArchiveRepository.add(it) }.id },
            { InspectionArchiveRepository.markSyncState("unknown", "SYNCED") }, InspectionArchiveRepository::deleteByIds,
            InspectionArchiveRepository::observe),
        Repo("consumables_json_v1", { ConsumableRepository.getAll().map { it.id } }, { ConsumableItem().also { ConsumableRepository.add(it) }.id },
            { ConsumableRepository.update(ConsumableItem(id = "unknown")) }, ConsumableRepository::deleteByIds, ConsumableRepository::observe)
    )

    @Test
    fun `every repository saves then notifies, ignores unknown ids and counts what deleteByIds removed`() {
        for (repo in repos) {
            val seen = mutableListOf<String>()
            // Taking the stored JSON inside the callback means a notification sent before the save
            // would miss the new id, and the check below would fail.
            repo.observe { seen += stored(repo.key) }
            // The first demo record is captured here so it can be removed together with the new
            // one below.
            val demoId = repo.ids().first()
            val before = repo.ids().size

            val id = repo.add()
            // After the add, the new record heads the list.
            assertEquals(repo.key, id, repo.ids().first())
            assertEquals(repo.key, 1, seen.size)
            assertTrue(repo.key, seen.single().contains(id))

            repo.changeUnknown()
            assertEquals(repo.key, 0, repo.deleteByIds(emptySet()))
            assertEquals(repo.key, 0, repo.deleteByIds(setOf("unknown")))
            // The seen count is still 1, so the unknown change and both zero-count deletes sent no
            // notification.
            assertEquals(repo.key, 1, seen.size)

            // Three ids are given and one is unknown, so 2 are removed, and that batch sends a
            // single notification.
            assertEquals(repo.key, 2, repo.deleteByIds(setOf(id, demoId, "unknown")))
            assertEquals(repo.key, 2, seen.size)
            assertFalse(repo.key, seen.last().contains(id) || seen.last().contains(demoId))
            // One record was added and two were removed, so the list ends one shorter than it
            // began.
            assertEquals(repo.key, before - 1, repo.ids().size)
        }
    }

    @Test
    fun `toggling a task stamps or clears completion and keeps SYNCED only for a synced task being completed`() {
        val task = InspectionTask(title = "t")
        InspectionRepository.add(task)
        // The toggle returns the updated task; completedAt is stamped in "yyyy-MM-dd HH:mm" form.
        val done = InspectionRepository.toggleCompleted(task.id)!!
        assertTrue(done.completed)
        assertTrue(done.completedAt, done.completedAt.matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")))
        assertEquals("LOCAL", done.syncState)
        assertEquals(done, InspectionRepository.findById(task.id))

        InspectionRepository.markSyncState(task.id, "SYNCED", "INS-20250101-0001")
        // A mark with no receipt keeps the receipt already stored.
        InspectionRepository.markSyncState(task.id, "SYNCED")
        assertEquals("INS-20250101-0001", InspectionRepository.findById(task.id)!!.syncReceiptId)
        // Reopening clears completedAt and the receipt and sets the state back to LOCAL, even from
        // SYNCED.
        val reopened = InspectionRepository.toggleCompleted(task.id)!!
        assertEquals(listOf(false, "", "LOCAL", ""),
            listOf(reopened.completed, reopened.completedAt, reopened.syncState, reopened.syncReceiptId))

        InspectionRepository.markSyncState(task.id, "SYNCED", "INS-20250101-0002")
        // Completing a task that is marked SYNCED is the one toggle that keeps SYNCED and its
        // receipt.
        val completedSynced = InspectionRepository.toggleCompleted(task.id)!!
        assertEquals("SYNCED" to "INS-20250101-0002", completedSynced.syncState to completedSynced.syncReceiptId)
        assertNull(InspectionRepository.toggleCompleted("unknown"))

        val a = InspectionTask(title = "a")
        val b = InspectionTask(title = "b")
        InspectionRepository.addAll(listOf(a, b))
        // addAll puts the batch first, in its own order, ahead of the earlier tasks: a, b, then
        // task.
        assertEquals(listOf(a.id, b.id, task.id), InspectionRepository.getAll().take(3).map { it.id })
    }

    @Test
    fun `a replacement adds its price to the spend, prepends the date and keeps the item in place`() {
        // The item starts with a unit price of 10 and 5 already spent, so the spend can be traced
        // below.
        val item = ConsumableItem(name = "Filter", unitPrice = 10.0, totalSpent = 5.0, lastReplacedDate = "2025-01-01",
            historyDates = mutableListOf("2025-01-01"))
        ConsumableRepository.add(item)
        // The second item is added later and so goes first, which puts the item at index 1; the
        // test checks it stays there after replacements.
        ConsumableRepository.add(ConsumableItem(name = "Newer"))
        var notified = 0
        ConsumableRepository.observe { notified++ }

        val first = ConsumableRepository.recordReplacement(item.id, "2025-02-01", 12.5)!!
        assertEquals("2025-02-01", first.lastReplacedDate)
        assertEquals(listOf("2025-02-01", "2025-01-01"), first.historyDates)
        // 5 + 12.5 = 17.5; with no price the unit price is added, 17.5 + 10 = 27.5; a price of -3
        // leaves the total at 27.5.
        assertEquals(listOf(17.5, 27.5, 27.5), listOf(first.totalSpent,
            ConsumableRepository.recordReplacement(item.id, "2025-03-01")!!.totalSpent,
            ConsumableRepository.recordReplacement(item.id, "2025-04-01", -3.0)!!.totalSpent))
        assertEquals(item.id, ConsumableRepository.getAll()[1].id)
        assertEquals(listOf("2025-04-01", "2025-03-01", "2025-02-01", "2025-01-01"), ConsumableRepository.findById(item.id)!!.historyDates)
        // The caller's own list is unchanged, so the stored item must not share its history list
        // with the object that was passed to add.
        assertEquals(listOf("2025-01-01"), item.historyDates)
        assertNull(ConsumableRepository.recordReplacement("unknown"))
        // Three replacements succeeded, giving three notifications; the replacement with an
        // unknown id returned null and sent none.
        assertEquals(3, notified)
    }

    @Test
    fun `tag defaults cover every room and category of the demo data`() {
        // This guards the containsAll checks below, which would pass trivially on an empty list.
        assertTrue(DeviceRepository.getAllRooms().isNotEmpty())
        assertTrue(TagRepository.rooms.containsAll(DeviceRepository.getAllRooms()))
        assertTrue(TagRepository.categories.containsAll(DeviceRepository.getAllCategories()))
    }

    @Test
    fun `tags refuse duplicates and blanks, protect defaults, remove a custom one and reset to defaults`() {
        val defaultRooms = TagRepository.rooms
        val defaultCategories = TagRepository.categories
        var notified = 0
        TagRepository.observe { notified++ }

        // Duplicates of defaults, empty strings and whitespace-only names are refused with false.
        assertFalse(TagRepository.addRoom(defaultRooms[0]))
        assertFalse(TagRepository.addRoom(""))
        assertFalse(TagRepository.addRoom("   "))
        assertFalse(TagRepository.addCategory(defaultCategories[1]))
        assertFalse(TagRepository.addCategory(" "))
        // Index 0 and the last category index are defaults and are kept; -1 and size are out of
        // range and are ignored.
        TagRepository.removeRoom(0)
        TagRepository.removeRoom(-1)
        TagRepository.removeRoom(defaultRooms.size)
        TagRepository.removeCategory(defaultCategories.lastIndex)
        assertEquals(defaultRooms to defaultCategories, TagRepository.rooms to TagRepository.categories)
        // None of the refused adds or ignored removals sent a notification.
        assertEquals(0, notified)

        assertTrue(TagRepository.addRoom("车库"))
        assertTrue(TagRepository.addRoom("阁楼"))
        assertTrue(TagRepository.addCategory("户外"))
        assertEquals(defaultRooms + listOf("车库", "阁楼"), TagRepository.rooms)
        // Index defaultRooms.size is the first custom room, "车库", so it is not a default and can
        // be removed.
        assertFalse(TagRepository.isDefaultRoom(defaultRooms.size))
        TagRepository.removeRoom(defaultRooms.size)
        assertEquals(defaultRooms + "阁楼", TagRepository.rooms)
        // Three adds and one removal give four notifications.
        assertEquals(4, notified)

        // The reset drops the custom room "阁楼" and the category "户外", leaving the defaults
        // captured at the start.
        TagRepository.resetToDefaults(app)
        assertEquals(defaultRooms to defaultCategories, TagRepository.rooms to TagRepository.categories)
    }
}
