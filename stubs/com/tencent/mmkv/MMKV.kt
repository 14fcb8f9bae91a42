/*
 * Stand-in for Tencent's native MMKV (com.tencent:mmkv), whose .so libraries load only on an
 * Android device, not on the JVM under Robolectric. It keeps the members this app calls, backed by
 * Android's SharedPreferences, so that values really persist.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun containsKey(key: String): Boolean = prefs.contains(key)

    companion object {
        private var context: Context? = null

        /** Returns the storage root, as the native library does. */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV? =
            context?.let { MMKV(it.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)) }
    }
}
