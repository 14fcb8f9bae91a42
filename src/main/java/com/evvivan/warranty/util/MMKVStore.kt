/*
 * Thin key-value facade over MMKV's default instance, used by every repository and by
 * DemoSeedInitializer. App.onCreate calls MMKV.initialize before any repository is loaded; until
 * then defaultMMKV() gives null, so reads return the caller's default and writes are dropped
 * instead of crashing. The instance is looked up on each call rather than cached, so a lookup made
 * before initialization does not stick.
 */
package com.evvivan.warranty.util

import com.tencent.mmkv.MMKV

/**
 * MMKV 键值存储封装
 */
object MMKVStore {

    private val kv: MMKV?
        get() = MMKV.defaultMMKV()

    /** A missing key, or a stored null, gives [default]. */
    fun getString(key: String, default: String = ""): String =
        kv?.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv?.encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean =
        kv?.decodeBool(key, default) ?: default

    fun putBoolean(key: String, value: Boolean) {
        kv?.encode(key, value)
    }

    /** True once the key has been written, whatever its value (an empty string counts). */
    fun contains(key: String): Boolean = kv?.containsKey(key) ?: false
}
