/*
 * Keeps consumable items in an in-memory list mirrored as one JSON string under KEY in MMKVStore.
 * init loads that string once, and every change rewrites it in full. Each change follows the same
 * order: edit the list, save, then call the registered callbacks, so an observer that calls getAll
 * sees state that is already persisted. New items go to the front, so the list runs newest first.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.util.MMKVStore

object ConsumableRepository {
    private const val KEY = "consumables_json_v1"
    /**
     * Makes load run only once; later init calls return without rereading storage, so in-memory
     * edits are not overwritten.
     */
    private var initialized = false
    private val gson = Gson()
    private val list = mutableListOf<ConsumableItem>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /**
     * Returns a copy, so callers cannot edit the backing list and their snapshot stays fixed when
     * later changes arrive.
     */
    fun getAll(): List<ConsumableItem> = list.toList()

    fun findById(id: String): ConsumableItem? = list.firstOrNull { it.id == id }

    fun add(item: ConsumableItem) {
        // Index 0 keeps the newest item first, and because save writes the list as is, load
        // restores the same order.
        list.add(0, item)
        save()
        notifyListeners()
    }

    fun update(item: ConsumableItem) {
        // Matches by id; an unknown id changes nothing and triggers no save or notification, so
        // update never inserts.
        val idx = list.indexOfFirst { it.id == item.id }
        if (idx >= 0) {
            list[idx] = item
            save()
            notifyListeners()
        }
    }

    /**
     * 记录一次更换：更新最后更换日期 + 累加已投入（单次单价），
     * 并把本次更换日期计入历史记录。
     * @param dateStr 更换日期
     * @param priceOverride 本次实际单价；null 表示沿用条目当前单价
     * @return 更新后的条目（找不到则返回 null）
     */
    fun recordReplacement(
        id: String,
        dateStr: String = InspectionScoreEngine.formatDate(),
        priceOverride: Double? = null,
    ): ConsumableItem? {
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val cur = list[idx]
        // With priceOverride 12.5 and unitPrice 10, 12.5 is added; a null override adds 10; a
        // negative value such as -3 is clamped to 0, so totalSpent never decreases.
        val cost = (priceOverride ?: cur.unitPrice).coerceAtLeast(0.0)
        // 历史记录倒序追加本次更换日期（最新在前）
        val newHistory = cur.historyDates.toMutableList().apply { add(0, dateStr) }
        // copy keeps all other fields, and the item is written back at the same index, so
        // recording a replacement does not move it to the top.
        val updated = cur.copy(
            lastReplacedDate = dateStr,
            totalSpent = cur.totalSpent + cost,
            historyDates = newHistory,
        )
        list[idx] = updated
        save()
        notifyListeners()
        return updated
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    /**
     * With 5 items and ids matching 2 of them, 3 remain and 2 is returned; ids that match nothing
     * add nothing, and when none match there is no save or notification.
     */
    fun deleteByIds(ids: Set<String>): Int {
        if (ids.isEmpty()) return 0
        val before = list.size
        if (list.removeAll { ids.contains(it.id) }) {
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
        // Duplicates are skipped by equality, and unobserve removes by the same equality, so the
        // same reference must be kept and passed to both.
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // A missing or blank stored string leaves the list empty.
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<ConsumableItem>>() {}.type
            val parsed = gson.fromJson<List<ConsumableItem>>(json, type)
            list.clear()
            list.addAll(parsed)
        } catch (e: Exception) {
            // 解析失败时避免崩溃，保留空列表
            list.clear()
        }
    }

    private fun save() {
        try {
            // The whole list is serialized each time, so the stored string always holds every item
            // in list order.
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (_: Exception) {
        }
    }

    private fun notifyListeners() {
        // Iterates over a copy, so a callback that calls observe or unobserve does not change the
        // list being looped over.
        listeners.toList().forEach { it() }
    }
}
