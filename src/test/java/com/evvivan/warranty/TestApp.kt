/*
 * Test helper: Robolectric gives each test a fresh Application and fresh SharedPreferences, but
 * the repositories are Kotlin objects whose in-memory state outlives a test. freshApp() empties
 * them, clears the stored values and runs App.onCreate again, so each test starts as a first run.
 */
package com.evvivan.warranty

import android.content.Context
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.data.repo.TagRepository
import org.robolectric.RuntimeEnvironment

private val singletons = listOf(DeviceRepository, RepairRepository, TagRepository, InspectionRepository,
    InspectionArchiveRepository, ConsumableRepository, DemoSeedInitializer)

/** Forgets what the objects hold in memory, as a new process would. */
fun resetSingletons() {
    singletons.forEach { obj ->
        obj.javaClass.declaredFields.forEach { field ->
            field.isAccessible = true
            when (val value = field.get(obj)) {
                is Boolean -> if (field.name == "initialized") field.setBoolean(obj, false)
                is ArrayList<*> -> value.clear()
            }
        }
    }
}

fun freshApp(): App {
    val app = RuntimeEnvironment.getApplication() as App
    resetSingletons()
    app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE).edit().clear().commit()
    app.onCreate()
    return app
}
