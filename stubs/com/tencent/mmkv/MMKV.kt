/*
 * Stand-in for Tencent's MMKV key-value store (com.tencent.mmkv.MMKV), whose native store cannot
 * load on the JVM that runs the app here. Written from this app's calls alone: it keeps only the
 * members the app uses and stores for real through Android's SharedPreferences.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var default: MMKV? = null

        fun initialize(context: Context) {
            default = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }

        fun defaultMMKV(): MMKV = default ?: throw IllegalStateException("MMKV.initialize() was not called")
    }

    fun contains(key: String): Boolean = prefs.contains(key)

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun decodeInt(key: String): Int = decodeInt(key, 0)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
}
