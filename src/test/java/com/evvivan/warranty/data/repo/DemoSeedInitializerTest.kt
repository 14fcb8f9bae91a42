/*
 * DemoSeedInitializer's branches: the first run seeds and tracks the demo records; an install whose
 * demo records were seeded before tracking existed gets them recognised on start (not seeded again),
 * and clearing demo data then removes them safely, keeping the demo device a user's repair points to.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.evvivan.warranty.App
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoSeedInitializerTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = freshApp()
    }

    private fun allIds() = DeviceRepository.getAll().map { it.id } + RepairRepository.getAll().map { it.id } +
        InspectionRepository.getAll().map { it.id } + ConsumableRepository.getAll().map { it.id } +
        InspectionArchiveRepository.getAll().map { it.id }

    @Test
    fun `demo records seeded before tracking are recognised on start and cleared safely`() {
        val demoIds = allIds()
        assertEquals(19, demoIds.size)
        assertTrue(demoIds.all { DemoSeedInitializer.isDemoRecord(it) })

        val keptDevice = DeviceRepository.getAll().first()
        val userRepair = Repair(deviceId = keptDevice.id, faultDesc = "mine")
        val userDevice = Device(name = "Mine", model = "KFR-35GW", serial = "OWN-1")
        RepairRepository.add(userRepair)
        DeviceRepository.add(userDevice)
        // An older install: the records are there, but no tracking (and, older still, no seeded flag).
        app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE).edit()
            .remove("demo_record_ids_v1").remove("demo_record_tracking_init_v1").remove("demo_seeded_v1").commit()
        resetSingletons()
        app.onCreate()

        assertEquals(demoIds.toSet(), allIds().toSet() - userRepair.id - userDevice.id)
        assertTrue(demoIds.all { DemoSeedInitializer.isDemoRecord(it) })
        assertFalse(DemoSeedInitializer.isDemoRecord(userRepair.id) || DemoSeedInitializer.isDemoRecord(userDevice.id))

        assertEquals(18, DemoSeedInitializer.clearDemoData())
        assertEquals(setOf(keptDevice.id, userDevice.id, userRepair.id), allIds().toSet())
        assertFalse(DemoSeedInitializer.hasActiveDemoData())
        assertFalse(DemoSeedInitializer.isDemoRecord(keptDevice.id))

        resetSingletons()
        app.onCreate()
        assertEquals(setOf(keptDevice.id, userDevice.id, userRepair.id), allIds().toSet())
        DemoSeedInitializer.restoreDemoData()
        assertEquals(22, allIds().size)
        assertTrue(DemoSeedInitializer.hasActiveDemoData())
    }
}
