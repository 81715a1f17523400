package com.syrilor.app.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for the "settings" file. Renaming it loses
 * previously saved preferences.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
