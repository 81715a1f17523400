/*
 * Builds a callback that gives onSave the text held when it is invoked.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState

internal fun voiceCommandSaveAction(
    onSave: (String) -> Unit,
    textState: MutableState<String>
): () -> Unit = { onSave(textState.value) }
