/*
 * Holds the rooms and categories that devices are filed under, as two in-memory lists persisted as
 * JSON strings under KEY_ROOMS and KEY_CATEGORIES in MMKVStore. init loads them once; with nothing
 * stored, each list starts from its defaults, which cover every room and category the demo data
 * uses, so demo devices can be edited and filtered. Defaults stay at the front and cannot be
 * removed; added names go to the end. Change methods edit a list, save, then notify the callbacks
 * registered with observe, so callbacks always see stored state.
 */
package com.evvivan.warranty.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvivan.warranty.util.MMKVStore

/**
 * 房间 / 品类标签仓库：基于 MMKV 的 JSON 存储 + 变更监听。
 */
object TagRepository {
    private const val KEY_ROOMS = "tag_rooms_json_v1"
    private const val KEY_CATEGORIES = "tag_categories_json_v1"

    /** 默认房间：包含演示数据用到的全部房间 */
    private val DEFAULT_ROOMS = listOf("客厅", "卧室", "厨房", "卫浴", "阳台", "书房")

    /** 默认品类：包含演示数据用到的全部品类 */
    private val DEFAULT_CATEGORIES = listOf("大家电", "空气水暖", "厨房电器", "清洁护理", "影音娱乐")

    private var initialized = false
    private val gson = Gson()

    private val roomList = mutableListOf<String>()
    private val categoryList = mutableListOf<String>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    // ---------- 查询 ----------
    /**
     * Copies, so a caller holding the list (e.g. a dialog that deletes by index) keeps a fixed
     * snapshot. The JVM getter is renamed because getRooms() below has the same signature.
     */
    @get:JvmName("roomsSnapshot")
    val rooms: List<String>
        get() = roomList.toList()

    val categories: List<String>
        get() = categoryList.toList()

    /** Same list as [rooms]; the room filter chips read it through this call. */
    fun getRooms(): List<String> = rooms

    /** An index outside the list is not a default. */
    fun isDefaultRoom(index: Int): Boolean = roomList.getOrNull(index)?.let { it in DEFAULT_ROOMS } ?: false

    fun isDefaultCategory(index: Int): Boolean =
        categoryList.getOrNull(index)?.let { it in DEFAULT_CATEGORIES } ?: false

    // ---------- 变更 ----------
    /** 新增房间；空白或重名返回 false，不保存也不通知 */
    fun addRoom(name: String): Boolean {
        if (name.isBlank() || roomList.contains(name)) return false
        roomList.add(name)
        save()
        notifyListeners()
        return true
    }

    fun addCategory(name: String): Boolean {
        if (name.isBlank() || categoryList.contains(name)) return false
        categoryList.add(name)
        save()
        notifyListeners()
        return true
    }

    /** 删除房间；默认房间或越界下标被忽略。已归入该房间的设备保留原房间名。 */
    fun removeRoom(index: Int) {
        if (index !in roomList.indices || isDefaultRoom(index)) return
        roomList.removeAt(index)
        save()
        notifyListeners()
    }

    fun removeCategory(index: Int) {
        if (index !in categoryList.indices || isDefaultCategory(index)) return
        categoryList.removeAt(index)
        save()
        notifyListeners()
    }

    /** 恢复默认房间与品类，自定义项全部移除 */
    fun resetToDefaults(context: Context) {
        roomList.clear()
        roomList.addAll(DEFAULT_ROOMS)
        categoryList.clear()
        categoryList.addAll(DEFAULT_CATEGORIES)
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
        roomList.clear()
        roomList.addAll(loadList(KEY_ROOMS) ?: DEFAULT_ROOMS)
        categoryList.clear()
        categoryList.addAll(loadList(KEY_CATEGORIES) ?: DEFAULT_CATEGORIES)
    }

    /** Null when nothing is stored or the JSON cannot be parsed, so the caller falls back to the defaults. */
    private fun loadList(key: String): List<String>? {
        val json = MMKVStore.getString(key, "")
        if (json.isBlank()) return null
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)
        } catch (e: Exception) {
            // 解析失败时，避免崩溃，回退到默认值
            null
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY_ROOMS, gson.toJson(roomList))
            MMKVStore.putString(KEY_CATEGORIES, gson.toJson(categoryList))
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
