/*
 * Asks the server to stop the current alarm. Only if the call reports success does it clear the
 * stored alarm id and set the finished and stopped flags.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi

suspend fun stopParentAlarm(
    settings: SettingsDataStore,
    alarmId: State<Int>,
    isFinished: MutableState<Boolean>,
    showStopped: MutableState<Boolean>
) {
    // Ids of zero or below return without a server call.
    if (alarmId.value <= 0) return

    val ok = GatewayApi.stopAlarm(alarmId.value)
    // On failure nothing changes, so the alarm id stays stored and both flags keep their values.
    if (ok) {
        settings.clearAlarmId()
        isFinished.value = true
        showStopped.value = true
    }
}
