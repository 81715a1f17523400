/*
 * Connects Compose state to handleStartAlarm by wrapping each MutableState in a setter lambda, so
 * the callee writes results without holding the state objects.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrilor.app.data.datastore.SettingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun startHelperAlarm(
    scope: CoroutineScope,
    userId: Int,
    onOpenPanicScreen: () -> Unit,
    showHelperDialog: MutableState<Boolean>,
    settings: SettingsDataStore,
    helperOwnerPhone: MutableState<String>,
    helperChildName: MutableState<String>,
    helperDistance: MutableState<Int>,
    gpsLat: State<Double>,
    gpsLon: State<Double>
) {
    // The GPS coordinates are read once here, so later location changes don't reach this call.
    // Saving the alarm id is launched in scope and is not awaited by the callback.
    handleStartAlarm(
        userId,
        onOpenPanicScreen,
        { showHelperDialog.value = it },
        { id -> scope.launch { settings.saveAlarmId(id) } },
        { helperOwnerPhone.value = it },
        { helperChildName.value = it },
        { helperDistance.value = it },
        gpsLat.value,
        gpsLon.value
    )
}
