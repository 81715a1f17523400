/*
 * Builds a callback that writes each string it receives into the given state.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState

internal fun voiceCommandTextUpdater(
    textState: MutableState<String>
): (String) -> Unit = {
    textState.value = it
}
