/*
 * Switches to automatic language: it saves and sets "auto", then reloads strings for the detected
 * system language.
 */
package com.syrilor.app.ui

import android.content.Context
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.domain.LocalizationManager
import com.syrilor.app.domain.reloadLocalization

internal suspend fun resetToAutoLanguage(context: Context) {
    LocalizationStorage.saveLanguage(context, "auto")
    LocalizationManager.setCurrentLang("auto")
    // The stored value stays "auto", while reloading uses the detected language code.
    val systemLang = detectSystemLanguage(context)
    reloadLocalization(context, systemLang)
}
