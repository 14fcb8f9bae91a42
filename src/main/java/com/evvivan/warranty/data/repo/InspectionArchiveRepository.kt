/*
 * Stores inspection archive records in memory and as one JSON string under KEY in MMKVStore,
 * loaded once by init. Records are added singly or in batches at the front, and their sync state
 * can be written back by id. Removals and clears rewrite storage. Every change saves before
 * calling the observers.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.data.model.InspectionArchiveRecord
import com.evvivan.warranty.util.MMKVStore

object InspectionArchiveRepository {
    private const val KEY = "inspection_archives_json_v1"

    private var initialized = false
    private val gson = Gson()

    private val list = mutableListOf<InspectionArchiveRecord>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<InspectionArchiveRecord> = list.toList()

    fun findById(id: String): InspectionArchiveRecord? = list.firstOrNull { it.id == id }

    fun add(record: InspectionArchiveRecord) {
        list.add(0, record)
        save()
        notifyListeners()
    }

    /** 批量导入（保持原顺序，整批插入到列表顶部） */
    fun addAll(records: List<InspectionArchiveRecord>) {
        if (records.isEmpty()) return
        // Inserting from last to first at index 0 keeps the batch in its own order at the top: [A,
        // B] added onto [X] gives [B, X], then [A, B, X]. The whole batch costs one save and one
        // notification.
        for (i in records.indices.reversed()) {
            list.add(0, records[i])
        }
        save()
        notifyListeners()
    }

    /** 回写同步状态与回执号；回执号为空时保留原值（找不到则无操作） */
    fun markSyncState(id: String, syncState: String, receiptId: String = "") {
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        val old = list[idx]
        // A blank receiptId, the default, keeps the stored syncReceiptId, so a state-only update
        // never erases a receipt; a non-blank one replaces it. syncState is always overwritten.
        list[idx] = old.copy(syncState = syncState, syncReceiptId = receiptId.ifBlank { old.syncReceiptId })
        save()
        notifyListeners()
    }

    fun deleteByIds(ids: Set<String>): Int {
        if (ids.isEmpty()) return 0
        val before = list.size
        // The count comes from the size difference, so ids that match no record are not counted.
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

    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // A blank stored string means there are no records yet, so the list stays empty.
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<InspectionArchiveRecord>>() {}.type
            val parsed = gson.fromJson<List<InspectionArchiveRecord>>(json, type)
            list.clear()
            list.addAll(parsed)
        } catch (_: Exception) {
            // A string that fails to parse leaves an empty list rather than a partial one.
            list.clear()
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (_: Exception) {
        }
    }

    private fun notifyListeners() {
        // Iterates over a copy, so callbacks may call observe or unobserve without disturbing the
        // loop.
        listeners.toList().forEach { it() }
    }
}
