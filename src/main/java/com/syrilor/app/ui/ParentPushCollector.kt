/*
 * Handles push events on the parent side. If the lowercased title or body contains the
 * alarm-finished phrase, it clears the stored alarm id in the background and resets the shared
 * screen state: finished and stopped become true, participants are emptied and the owner
 * coordinates become null. Otherwise, a body containing one of the helper-response phrases calls
 * the supplied refresh callback, and any other event does nothing.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import com.syrilor.app.PushEvent
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.AlarmParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ParentPushCollector(
    private val scope: CoroutineScope,
    private val refreshStatus: () -> Unit,
    private val settings: SettingsDataStore,
    private val isFinished: MutableState<Boolean>,
    private val showStopped: MutableState<Boolean>,
    private val participants: MutableState<List<AlarmParticipant>>,
    private val ownerLat: MutableState<Double?>,
    private val ownerLon: MutableState<Double?>
) : FlowCollector<PushEvent> {
    override suspend fun emit(event: PushEvent) {
        val title = event.title.lowercase()
        val body = event.body.lowercase()

        val finished = title.contains("тревога завершена") || body.contains("тревога завершена")
        if (finished) {
            // This is launched rather than awaited, so the state below updates without waiting for
            // storage.
            scope.launch { settings.clearAlarmId() }
            isFinished.value = true
            showStopped.value = true
            participants.value = emptyList()
            ownerLat.value = null
            ownerLon.value = null
            // Returning here means a finished event never also triggers a refresh.
            return
        }

        // Pushes about a helper's response require reloading the alarm status
        val needsRefresh = body.contains("помощь в пути") ||
            body.contains("поможет") ||
            body.contains("согласился помочь") ||
            body.contains("отказался помочь")

        // Only the body is checked for these phrases, so a match in the title alone does not
        // refresh.
        if (needsRefresh) refreshStatus()
    }
}
