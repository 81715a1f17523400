/*
 * Watches push events on the child side. When the lowercased title or body contains the
 * alarm-finished phrase, it sets both shared Compose states to true; any other event leaves them
 * untouched.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import com.syrilor.app.PushEvent
import kotlinx.coroutines.flow.FlowCollector

class ChildPushCollector(
    private val isFinished: MutableState<Boolean>,
    private val showStopped: MutableState<Boolean>
) : FlowCollector<PushEvent> {
    override suspend fun emit(event: PushEvent) {
        val title = event.title.lowercase()
        val body = event.body.lowercase()

        val finished =
            title.contains("тревога завершена") || body.contains("тревога завершена")

        if (finished) {
            isFinished.value = true
            showStopped.value = true
        }
    }
}
