/*
 * Application entry point that, on process start, initializes MMKV storage, then each data
 * repository with the application context, then writes demo data on first run, and finally sets up
 * networking in debug mode.
 */
package com.evvivan.warranty

import android.app.Application
import com.tencent.mmkv.MMKV
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.data.repo.RepairRepository
import com.evvivan.warranty.data.repo.TagRepository
import com.evvivan.warranty.net.http.NetworkManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)

        // Every repository's init call completes before the demo-data seeding call below runs.
        DeviceRepository.init(this)
        RepairRepository.init(this)
        TagRepository.init(this)
        InspectionRepository.init(this)
        InspectionArchiveRepository.init(this)
        ConsumableRepository.init(this)

        // 首次运行时写入演示数据
        DemoSeedInitializer.seedIfFirstRun()

        NetworkManager.init(this, enableLog = true)
    }
}
