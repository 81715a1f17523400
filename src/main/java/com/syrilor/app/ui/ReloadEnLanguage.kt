/*
 * Reloads the app's localization for the fixed language code "en".
 */
package com.syrilor.app.ui

import android.content.Context
import com.syrilor.app.domain.reloadLocalization

internal suspend fun reloadEnLanguage(context: Context) {
    reloadLocalization(context, "en")
}
