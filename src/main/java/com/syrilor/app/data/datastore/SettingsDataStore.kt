/*
 * Stores settings, user identity, an alarm id and the last alarm coordinates in the shared
 * "settings" Preferences DataStore. Each read flow maps that store's data stream and returns a
 * default when its key is absent. Each save runs inside edit, so every collector sees the write.
 * Separately, an in-memory StateFlow signals GPS updates without touching storage.
 */
package com.syrilor.app.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

class SettingsDataStore(private val context: Context) {

    private val KEY_LANGUAGE = stringPreferencesKey("language")
    private val KEY_LOCALIZATION_JSON = stringPreferencesKey("localization_json")

    /**
     * The map runs on every change to the store, so collectors may get the same language again
     * after an unrelated key is edited. It returns "system" until a language is saved.
     */
    val languageFlow: Flow<String> = context.settingsDataStore.data.map {
        it[KEY_LANGUAGE] ?: "system"
    }

    val localizationJsonFlow: Flow<String> = context.settingsDataStore.data.map {
        it[KEY_LOCALIZATION_JSON] ?: "{}"
    }

    private val KEY_USER_ID = intPreferencesKey("user_id")
    private val KEY_USER_PHONE = stringPreferencesKey("user_phone")
    private val KEY_USER_NAME = stringPreferencesKey("user_name")
    private val KEY_USER_ROLE = stringPreferencesKey("user_role")

    suspend fun saveLanguage(lang: String) {
        context.settingsDataStore.edit { it[KEY_LANGUAGE] = lang }
    }

    suspend fun saveLocalizationJson(json: String) {
        context.settingsDataStore.edit { it[KEY_LOCALIZATION_JSON] = json }
    }

    suspend fun saveUserData(id: Int, phone: String, name: String) {
        // All three user fields are written in one edit transaction, so collectors never see a new
        // id next to the previous phone or name.
        context.settingsDataStore.edit {
            it[KEY_USER_ID] = id
            it[KEY_USER_PHONE] = phone
            it[KEY_USER_NAME] = name
        }
    }

    suspend fun saveUserRole(role: String) {
        context.settingsDataStore.edit {
            it[KEY_USER_ROLE] = role
        }
    }

    val userIdFlow: Flow<Int> = context.settingsDataStore.data.map { it[KEY_USER_ID] ?: 0 }
    val userPhoneFlow: Flow<String> = context.settingsDataStore.data.map { it[KEY_USER_PHONE] ?: "" }
    val userNameFlow: Flow<String> = context.settingsDataStore.data.map { it[KEY_USER_NAME] ?: "" }
    val userRoleFlow: Flow<String> = context.settingsDataStore.data.map { it[KEY_USER_ROLE] ?: "" }

    private val KEY_ALARM_ID = intPreferencesKey("alarm_id")

    /**
     * Lives only in this instance's memory and is never persisted.
     */
    val gpsUpdatedFlow = MutableStateFlow(false)

    /**
     * StateFlow keeps only its latest value, so a collector sees true only if it reads within the
     * 50 ms window. Otherwise it sees only false.
     */
    suspend fun notifyGpsUpdated() {
        gpsUpdatedFlow.emit(true)
        delay(50) // short true pulse, then reset
        gpsUpdatedFlow.emit(false)
    }

    val alarmIdFlow: Flow<Int> = context.settingsDataStore.data.map { it[KEY_ALARM_ID] ?: 0 }

    suspend fun saveAlarmId(id: Int) {
        context.settingsDataStore.edit { it[KEY_ALARM_ID] = id }
    }

    private val KEY_LAST_ALARM_LAT = doublePreferencesKey("last_alarm_lat")
    private val KEY_LAST_ALARM_LON = doublePreferencesKey("last_alarm_lon")

    /** The alarm owner's last known position. */
    suspend fun saveLastAlarmLocation(lat: Double, lon: Double) {
        context.settingsDataStore.edit {
            it[KEY_LAST_ALARM_LAT] = lat
            it[KEY_LAST_ALARM_LON] = lon
        }
    }

    suspend fun clearAlarmId() {
        // Writing 0 rather than removing the key makes alarmIdFlow emit the same 0 it reports when
        // no alarm was ever saved.
        context.settingsDataStore.edit { it[KEY_ALARM_ID] = 0 }
    }

    suspend fun clearAll() {
        context.settingsDataStore.edit {
            // Removes every key, so each read flow falls back to its default, such as "{}" for the
            // localization JSON. gpsUpdatedFlow is not affected.
            it.clear()
        }
    }
}

/**
 * The top-level delegate gives one DataStore per process for the "settings" file, shared by every
 * SettingsDataStore instance.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
