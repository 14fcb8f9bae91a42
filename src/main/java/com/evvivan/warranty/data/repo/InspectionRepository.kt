/*
 * Keeps inspection tasks in an in-memory list, newest first, and mirrors the whole list to one
 * MMKV string as Gson JSON. Call init first so that persisted tasks are loaded; repeat calls do
 * nothing. Every change rewrites the full list to storage and then runs each registered listener.
 * Listeners take no arguments, so they must query again to see the new state.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.util.MMKVStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 点检任务本地仓库 —— 使用 MMKV 持久化。
 */
object InspectionRepository {

    /**
     * Storage key for the whole JSON array; tasks stored under any other key are never read.
     */
    private const val KEY = "inspections_json_v1"
    /**
     * Ensures load runs once per process; the context argument itself is not used.
     */
    private var initialized = false

    private val gson = Gson()
    private val list = mutableListOf<InspectionTask>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<InspectionTask> = list.toList()

    fun findById(id: String): InspectionTask? = list.find { it.id == id }

    fun getByDate(date: String): List<InspectionTask> =
        list.filter { it.dueDate == date }

    fun getByDevice(deviceId: String): List<InspectionTask> =
        if (deviceId.isBlank()) emptyList() else list.filter { it.deviceId == deviceId }

    fun add(task: InspectionTask) {
        list.add(0, task)
        save()
        notifyListeners()
    }

    /** 批量添加到列表头部，保持传入顺序 */
    fun addAll(tasks: List<InspectionTask>) {
        if (tasks.isEmpty()) return
        // Inserting the reversed items at index 0 keeps their order: adding [a, b] to [x] first
        // gives [b, x], then [a, b, x].
        for (t in tasks.asReversed()) list.add(0, t)
        save()
        notifyListeners()
    }

    fun update(task: InspectionTask) {
        val idx = list.indexOfFirst { it.id == task.id }
        if (idx >= 0) {
            list[idx] = task
            save()
            notifyListeners()
        }
    }

    /**
     * 切换完成状态，并更新完成时间与同步状态
     */
    fun toggleCompleted(id: String): InspectionTask? {
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val t = list[idx]
        val newCompleted = !t.completed
        // Completing stamps the current local time; reopening clears it and the receipt id. A task
        // stays SYNCED only when it is completed and was already synced; every other toggle marks
        // it LOCAL.
        val updated = t.copy(
            completed = newCompleted,
            completedAt = if (newCompleted)
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(Date())
            else "",
            syncState = if (newCompleted && t.syncState == InspectionTask.SYNC_STATE_SYNCED) InspectionTask.SYNC_STATE_SYNCED else InspectionTask.SYNC_STATE_LOCAL,
            syncReceiptId = if (newCompleted) t.syncReceiptId else ""
        )
        list[idx] = updated
        save()
        notifyListeners()
        return updated
    }

    fun markSyncState(id: String, syncState: String, receiptId: String = "") {
        val idx = list.indexOfFirst { it.id == id }
        if (idx >= 0) {
            val task = list[idx]
            list[idx] = task.copy(
                syncState = syncState,
                syncReceiptId = receiptId.ifBlank { task.syncReceiptId }
            )
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save(); notifyListeners()
        }
    }

    fun deleteByIds(ids: Set<String>): Int {
        if (ids.isEmpty()) return 0
        val before = list.size
        if (list.removeAll { it.id in ids }) {
            save(); notifyListeners()
        }
        // Returns the number removed: five tasks with two ids matched gives 2. Unknown ids give 0
        // and trigger no save.
        return before - list.size
    }

    fun clearAll() {
        list.clear()
        save(); notifyListeners()
    }

    fun countOverdue(today: String = InspectionScoreEngine.formatDate()): Int =
        list.count { it.isOverdue(today) }

    fun observe(callback: () -> Unit) {
        // Duplicate registrations are ignored, so each callback runs once per change. Pass the
        // same lambda instance to unobserve.
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // With nothing stored, the list stays as it is.
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<InspectionTask>>() {}.type
            val loaded: List<InspectionTask> = gson.fromJson(json, type)
            list.clear()
            list.addAll(loaded)
        } catch (_: Exception) {
            // 数据损坏时清空列表
            list.clear()
        }
    }

    private fun save() {
        // Write errors are swallowed, and the in-memory change stands.
        try { MMKVStore.putString(KEY, gson.toJson(list)) } catch (_: Exception) {}
    }

    /**
     * Runs over a snapshot, so a callback may register or remove listeners during notification.
     */
    private fun notifyListeners() { listeners.toList().forEach { it() } }
}
