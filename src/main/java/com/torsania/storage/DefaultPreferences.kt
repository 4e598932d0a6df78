/*
 * Stores any serializable value as a JSON string under a caller-chosen key in the app's default
 * shared preferences, so load and save must use the same serializer for a given key.
 */
package com.torsania.storage

import android.content.Context
import android.preference.PreferenceManager
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class DefaultPreferences(private val context: Context) {
    suspend fun <T> load(key: String, serializer: KSerializer<T>): T? {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key gives null, and a stored string that does not decode as T makes
        // decodeFromString throw.
        val value = sp.getString(key, null) ?: return null
        return Json.decodeFromString(serializer, value)
    }

    suspend fun <T> save(key: String, value: T, serializer: KSerializer<T>) {
        val stringValue = Json.encodeToString(serializer, value)
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, stringValue)
        // apply writes to disk asynchronously, so save returns before the write has finished.
        editor.apply()
    }
}
