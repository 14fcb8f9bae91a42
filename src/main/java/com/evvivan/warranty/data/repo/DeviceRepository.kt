/*
 * Holds the device list in memory, persisted as one JSON string under KEY in MMKVStore. init loads
 * it once. Query methods read the list directly and derive values such as the distinct rooms and
 * categories. Change methods edit the list, save, then notify the callbacks registered with
 * observe, so callbacks always see stored state.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.util.MMKVStore

/**
 * 设备仓库：基于 MMKV 的 JSON 存储 + 集合变更监听。
 */
object DeviceRepository {
    private const val KEY = "devices_json_v1"

    private var initialized = false
    private val gson = Gson()

    private val list = mutableListOf<Device>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init( context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    // ---------- 查询 ----------
    fun getAll(): List<Device> = list.toList()
    /**
     * countAll and countAllDevices both return the list size, so they always give the same number.
     */
    fun countAll(): Int = list.size
    fun countAllDevices(): Int = list.size
    fun findById(id: String): Device? = list.firstOrNull { it.id == id }
    /**
     * Drops blank rooms and removes duplicates, keeping first-seen order: rooms "Kitchen", "",
     * "Kitchen", "Hall" give ["Kitchen", "Hall"]. Because new devices sit at the front, the newest
     * device's room comes first.
     */
    fun getAllRooms(): List<String> = list.map { it.room }.filter { it.isNotBlank() }.distinct()
    fun getAllCategories(): List<String> = list.map { it.category }.filter { it.isNotBlank() }.distinct()

    // ---------- 变更 ----------
    fun add(device: Device) {
        // 新增到列表顶部
        list.add(0, device)
        save()
        notifyListeners()
    }

    fun update(device: Device) {
        // An id that is not in the list is ignored, with no save or notification; adding must go
        // through add.
        val idx = list.indexOfFirst { it.id == device.id }
        if (idx >= 0) {
            list[idx] = device
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun deleteByIds(ids: Set<String>): Int {
        if (ids.isEmpty()) return 0
        val before = list.size
        // removed is true only if at least one id matched. The return value is the size
        // difference, so ids that match nothing are not counted.
        val removed = list.removeAll { ids.contains(it.id) }
        if (removed) {
            save()
            notifyListeners()
        }
        return before - list.size
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    // ---------- 监听 ----------
    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    // ---------- 持久化 ----------
    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // Nothing stored yet, or a blank string, leaves the list empty.
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<Device>>() {}.type
            val parsed = gson.fromJson<List<Device>>(json, type)
            list.clear()
            list.addAll(parsed)
        } catch (e: Exception) {
            // 解析失败时，避免崩溃，保留空列表
            list.clear()
        }
    }

    private fun save() {
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(KEY, json)
        } catch (e: Exception) {
            // 持久化失败：忽略错误，避免影响主流程
        }
    }

    private fun notifyListeners() {
        // Loops over a snapshot so callbacks may register or unregister listeners while
        // notification runs.
        listeners.toList().forEach { it() }
    }
}
