/*
 * Exposes the stored language setting to the UI as a StateFlow and writes new choices back through
 * the data store.
 */
package com.syrilor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrilor.app.data.datastore.SettingsDataStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val dataStore: SettingsDataStore) : ViewModel() {

    /**
     * Eager sharing starts collecting at construction, so "system" shows only until the store's
     * first emission.
     */
    val selectedLanguage: StateFlow<String> = dataStore.languageFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "system")

    fun saveLanguage(lang: String) {
        // Returns at once; the save runs asynchronously and is cancelled if the view model is
        // cleared first.
        viewModelScope.launch { dataStore.saveLanguage(lang) }
    }
}
