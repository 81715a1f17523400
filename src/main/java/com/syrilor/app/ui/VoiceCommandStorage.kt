package com.syrilor.app.ui

import android.content.Context

/**
 * The saved voice SOS phrase, kept in private preferences like the chosen language; null until a
 * phrase is saved.
 */
object VoiceCommandStorage {

    private const val PREFS = "voice_prefs"
    private const val KEY_PHRASE = "voice_phrase"

    fun load(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PHRASE, null)

    fun save(context: Context, phrase: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PHRASE, phrase).apply()
    }
}
