/*
 * Holds repairs in an in-memory list, newest first, and mirrors the whole list as JSON under one
 * MMKV key. init loads the stored list once. Every change rewrites the full JSON and then runs
 * each registered callback. Callers read copies through getAll, and callbacks get no arguments, so
 * an observer must read the data again.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.util.MMKVStore

/**
 * 维修记录仓库（JSON 存储到 MMKV）
 */
object RepairRepository {

    private const val KEY = "repairs_json_v1"

    /**
     * This guard makes load run only on the first init call, and any later call is ignored.
     */
    private var initialized = false
    private val gson = Gson()
    private val list = mutableListOf<Repair>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<Repair> = list.toList()

    fun findById(id: String): Repair? = list.find { it.id == id }

    fun add(repair: Repair) {
        // Inserting at index 0 keeps the newest repair first. An id that is already present is
        // added a second time, and findById then returns the newer entry.
        list.add(0, repair)
        save()
        notifyListeners()
    }

    fun update(repair: Repair) {
        val index = list.indexOfFirst { it.id == repair.id }
        // An unknown id is ignored, with no save and no notification.
        if (index >= 0) {
            list[index] = repair
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        val removed = list.removeAll { it.id == id }
        if (removed) {
            save()
            notifyListeners()
        }
    }

    /** 批量删除，返回实际删除条数；MMKV 只写一次，通知听者只触发一次。 */
    fun deleteByIds(ids: Set<String>): Int {
        if (ids.isEmpty()) return 0
        val before = list.size
        if (list.removeAll { it.id in ids }) {
            save()
            notifyListeners()
        }
        // For example, with ids {a, b, x} where only a and b exist, the method returns 2.
        return before - list.size
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        // Lambdas compare by identity here, so the same instance is kept once, and unobserve needs
        // that exact instance.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // An empty stored value leaves the list as it is, while JSON that cannot be parsed empties
        // the list.
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Repair>>() {}.type
                val loaded: List<Repair> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) {
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(KEY, json)
        } catch (_: Exception) {}
    }

    private fun notifyListeners() {
        // Iterating over a copy lets a callback observe or unobserve while notification is still
        // running.
        listeners.toList().forEach { it() }
    }
}
