/*
 * Stores the chosen language code and a localization XML string under separate keys in one private
 * SharedPreferences file. Each call looks up the preferences again through the given Context.
 * Saves use apply(), so they are written in the background, and loads return null while nothing
 * has been stored.
 */
package com.syrilor.app.data.local

import android.content.Context

object LocalizationStorage {

    private const val PREFS = "localization_prefs"
    private const val KEY_LANG = "selected_language"
    private const val KEY_XML = "localization_xml"

    fun saveLanguage(context: Context, lang: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LANG, lang).apply()
    }

    fun loadLanguage(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LANG, null)
    }

    fun saveXml(context: Context, xml: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_XML, xml).apply()
    }

    /**
     * Returns null until saveXml has stored a value under this key.
     */
    fun loadXml(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_XML, null)
    }
}
