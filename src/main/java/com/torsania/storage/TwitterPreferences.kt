/*
 * Stores serializable values as JSON strings in the private pref_twitter preference file, separate
 * from the default preferences.
 */
package com.torsania.storage

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class TwitterPreferences(private val context: Context) {
    suspend fun <T> load(key: String, serializer: KSerializer<T>): T? {
        val sp = context.getSharedPreferences("pref_twitter", Context.MODE_PRIVATE)
        // A missing key gives null, and a value that fails to decode as T throws.
        val value = sp.getString(key, null) ?: return null
        return Json.decodeFromString(serializer, value)
    }

    suspend fun <T> save(key: String, value: T, serializer: KSerializer<T>) {
        val stringValue = Json.encodeToString(serializer, value)
        val editor = context.getSharedPreferences("pref_twitter", Context.MODE_PRIVATE).edit()
        editor.putString(key, stringValue)
        // apply commits asynchronously, so save does not wait for the disk write.
        editor.apply()
    }
}
