/*
 * Persists the app's settings in one Preferences DataStore named "settings" and exposes them as a
 * stream of AppSettings values. Reads go through the settings flow, which maps each stored
 * snapshot to an AppSettings and fills defaults for absent keys. Writes go through suspend
 * setters. Each setter is one atomic edit of one or more keys, after which the flow emits a new
 * value. The device id is created lazily by ensureDeviceId rather than by any setter.
 */
package com.talrenor.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * The delegate gives one DataStore per process for this file name, so every SettingsDataStore
 * built from any Context reads and writes the same file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsDataStore(private val context: Context) {
    // The key strings are the stored identifiers. Renaming one leaves old values unread, and that
    // setting falls back to its default.
    private object Keys {
        val TIMEOUT_SECONDS = intPreferencesKey("timeout_seconds")
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val AUTO_QUALITY = booleanPreferencesKey("auto_quality")
        val AUTO_LOAD_URL = stringPreferencesKey("auto_load_url")
        val AUTO_LOAD_ENABLED = booleanPreferencesKey("auto_load_enabled")
        val SERVER_URL = stringPreferencesKey("server_url")
        val USERNAME = stringPreferencesKey("username")
        val PASSWORD = stringPreferencesKey("password")
        val CONFIG_PIN = stringPreferencesKey("config_pin")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val LAST_CHANNEL_ID = longPreferencesKey("last_channel_id")
    }

    // Defaults are a 15 second timeout, reconnect and quality on, and auto-load off. A blank
    // stored server URL counts as missing, so "  " yields the default URL, while a blank username
    // stays "". lastChannelId stays null until set.
    val settings: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        AppSettings(
            timeoutSeconds = prefs[Keys.TIMEOUT_SECONDS] ?: 15,
            autoReconnect = prefs[Keys.AUTO_RECONNECT] ?: true,
            autoQuality = prefs[Keys.AUTO_QUALITY] ?: true,
            autoLoadUrl = prefs[Keys.AUTO_LOAD_URL] ?: "",
            autoLoadEnabled = prefs[Keys.AUTO_LOAD_ENABLED] ?: false,
            serverUrl = prefs[Keys.SERVER_URL]?.takeIf { it.isNotBlank() }
                ?: "https://server.example",
            username = prefs[Keys.USERNAME] ?: "",
            password = prefs[Keys.PASSWORD] ?: "",
            configPin = prefs[Keys.CONFIG_PIN] ?: "",
            deviceId = prefs[Keys.DEVICE_ID] ?: "",
            lastChannelId = prefs[Keys.LAST_CHANNEL_ID]
        )
    }

    suspend fun setTimeoutSeconds(value: Int) {
        context.dataStore.edit { it[Keys.TIMEOUT_SECONDS] = value }
    }

    suspend fun setAutoReconnect(value: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_RECONNECT] = value }
    }

    suspend fun setAutoQuality(value: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_QUALITY] = value }
    }

    suspend fun setAutoLoadUrl(value: String) {
        context.dataStore.edit { it[Keys.AUTO_LOAD_URL] = value }
    }

    suspend fun setAutoLoadEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_LOAD_ENABLED] = value }
    }

    // The three values are written in one edit, so the flow never emits a new server URL paired
    // with the previous credentials.
    suspend fun setLogin(serverUrl: String, username: String, password: String) {
        context.dataStore.edit {
            it[Keys.SERVER_URL] = serverUrl
            it[Keys.USERNAME] = username
            it[Keys.PASSWORD] = password
        }
    }

    suspend fun setConfigPin(value: String) {
        context.dataStore.edit { it[Keys.CONFIG_PIN] = value }
    }

    // result is set inside the transaction and read after edit returns, so it holds either the
    // stored id or the one just written. Edits are serialized, so concurrent first calls generate
    // only one id.
    suspend fun ensureDeviceId(): String {
        var result = ""
        context.dataStore.edit {
            val current = it[Keys.DEVICE_ID].orEmpty()
            // A missing or blank id is replaced with a freshly generated one and persisted
            result = current.ifBlank { UUID.randomUUID().toString().also { id -> it[Keys.DEVICE_ID] = id } }
        }
        return result
    }

    suspend fun setLastChannelId(id: Long) {
        context.dataStore.edit { it[Keys.LAST_CHANNEL_ID] = id }
    }
}
