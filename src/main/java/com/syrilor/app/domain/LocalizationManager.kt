package com.syrilor.app.domain

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.data.remote.GatewayItem
import com.syrilor.app.ui.detectSystemLanguage
import com.syrilor.app.ui.resetToAutoLanguage
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's texts in the chosen language, from the gateway's localization items. currentLang is
 * the chosen option: "auto", "ru", "kz" or "en".
 */
object LocalizationManager {
    private val _map = MutableStateFlow<Map<String, String>>(emptyMap())
    val map: StateFlow<Map<String, String>> = _map
    // The same texts as Compose state, so every composable showing t(...) recomposes when they change.
    private val texts = mutableStateOf<Map<String, String>>(emptyMap())

    private val _currentLang = MutableStateFlow("auto")
    val currentLang: StateFlow<String> = _currentLang

    fun t(key: String): String = t(key, key)

    /** The text for key in the loaded language, or the default when there is none. */
    fun t(key: String, default: String): String = texts.value[key] ?: default

    /** Keeps the items of one language; "auto" takes the phone's language. */
    fun loadFromItems(items: List<GatewayItem>, lang: String) {
        val code = if (lang == "auto") Locale.getDefault().language.replace("kk", "kz") else lang
        _map.value = items.filter { it.lang == code }.associate { it.key to it.value }
        texts.value = _map.value
    }

    fun setCurrentLang(lang: String) {
        _currentLang.value = lang
    }

    /** Chooses and remembers a language; "auto" follows the phone. */
    suspend fun setLanguage(context: Context, lang: String) {
        if (lang == "auto") resetToAutoLanguage(context) else { setCurrentLang(lang); reloadLocalization(context, lang) }
    }
}

/**
 * Loads the texts of lang, from the gateway or else the stored copy, then chooses and remembers
 * lang. While "auto" is chosen, loading the phone's language keeps "auto".
 */
suspend fun reloadLocalization(context: Context, lang: String) {
    val fresh = GatewayApi.loadLocalizationXml()?.takeIf { it.isNotBlank() }
    if (fresh != null) LocalizationStorage.saveXml(context, fresh)
    val xml = fresh ?: LocalizationStorage.loadXml(context) ?: ""
    LocalizationManager.loadFromItems(GatewayApi.parseLocalization(xml), lang)
    if (LocalizationManager.currentLang.value == "auto" && lang == detectSystemLanguage(context)) return
    LocalizationStorage.saveLanguage(context, lang)
    LocalizationManager.setCurrentLang(lang)
}
