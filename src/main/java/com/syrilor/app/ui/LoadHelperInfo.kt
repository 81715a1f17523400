/*
 * Requests the alarm status for this user at the current GPS position, then copies the child's
 * name and phone and this user's distance into Compose states.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrilor.app.data.remote.GatewayApi

/** Fetches helper child name, owner phone and distance from server, writing directly into the MutableStates. */
suspend fun loadHelperInfo(
    userId: Int,
    gpsLat: State<Double>,
    gpsLon: State<Double>,
    helperChildName: MutableState<String>,
    helperOwnerPhone: MutableState<String>,
    helperDistance: MutableState<Int>
) {
    val status = GatewayApi.getAlarmStatus(userId, gpsLat.value, gpsLon.value)
    // A null status leaves all three states unchanged.
    if (status != null) {
        // Takes the first participant with role "child"; without one, name and phone become empty
        // strings.
        val child = status.participants.find { it.role == "child" }
        val me = status.participants.find { it.userId == userId }
        helperChildName.value = child?.fullName ?: ""
        helperOwnerPhone.value = child?.phone ?: ""
        // If the user is not among the participants, distance becomes 0.
        helperDistance.value = me?.distance ?: 0
    }
}
