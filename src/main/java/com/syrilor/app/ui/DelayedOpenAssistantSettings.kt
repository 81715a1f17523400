package com.syrilor.app.ui

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Waits briefly, then opens the assistant settings.
 */
internal suspend fun openAssistantSettingsAfterDelay(context: Context) {
    // Suspends 500 ms without blocking the thread; cancelling the coroutine here skips opening
    // settings.
    delay(500L)
    openAssistantSettings(context)
}
