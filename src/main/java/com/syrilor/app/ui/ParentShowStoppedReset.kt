/*
 * Callable that sets the shared stopped flag back to false when invoked.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState

class ParentShowStoppedReset(
    private val showStopped: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStopped.value = false
    }
}
