/*
 * Job 14: every repository, and the rooms and categories, keep what was saved through the key-value
 * store across a restart of the app, and the demo data is not seeded a second time (not even after
 * the user cleared everything).
 */
package com.evvivan.warranty.data.repo

import com.evvivan.warranty.App
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Changes every repository once (an add, plus an update, a completion toggle, a replacement and
 * two tags), snapshots all lists, restarts the app and expects equal lists. It then clears all
 * data and the seeded flag, resets the tags and restarts again, so an empty store must stay empty.
 */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * The lists are compared with equals, so any field lost on saving or loading, or any change of
     * order, fails the test.
     */
    private fun snapshot(): List<Any> = listOf(
        DeviceRepository.getAll(), RepairRepository.getAll(), InspectionRepository.getAll(),
        InspectionArchiveRepository.getAll(), ConsumableRepository.getAll(), TagRepository.rooms, TagRepository.categories)

    /**
     * Singletons are reset before onCreate runs again, so the repositories come back through the
     * app's start-up path.
     */
    private fun restart() {
        resetSingletons()
        app.onCreate()
    }

    @Test
    fun `saved records, rooms and categories are there after a restart, without a second demo seed`() {
        val device = Device(name = "Kettle", room = "车库", category = "小家电", purchaseDate = "2025-01-02", warrantyMonths = 12, price = 99.0)
        DeviceRepository.add(device)
        DeviceRepository.update(device.copy(note = "edited"))
        RepairRepository.add(Repair(deviceId = device.id, repairDate = "2025-02-03", cost = 50.0, status = Repair.STATUS_PENDING))
        InspectionRepository.add(InspectionTask(deviceId = device.id, title = "Descale", dueDate = "2025-03-04"))
        InspectionRepository.toggleCompleted(InspectionRepository.getAll().last().id)
        InspectionArchiveRepository.add(InspectionArchiveRecord(deviceId = device.id, deviceName = "Kettle", score = 66))
        ConsumableRepository.add(ConsumableItem(deviceId = device.id, name = "Filter", lastReplacedDate = "2025-01-05"))
        ConsumableRepository.recordReplacement(ConsumableRepository.getAll().last().id, "2025-04-05", 12.0)
        TagRepository.addRoom("车库")
        TagRepository.addCategory("小家电")
        val saved = snapshot()
        // Each count is the demo count plus the one record added: 5, 2, 5, 3 and 4 demo records,
        // which together make the 19 seeded records.
        assertEquals(listOf(6, 3, 6, 4, 5), saved.take(5).map { (it as List<*>).size })

        restart()
        assertEquals(saved, snapshot())

        DemoSeedInitializer.clearAllDataAndFlag()
        TagRepository.resetToDefaults(app)
        restart()
        // Every list is empty after the restart, which shows that start-up did not seed the demo
        // data again even though the store held nothing.
        assertTrue(snapshot().take(5).all { (it as List<*>).isEmpty() })
        assertTrue("车库" !in TagRepository.rooms && "小家电" !in TagRepository.categories)
    }
}
