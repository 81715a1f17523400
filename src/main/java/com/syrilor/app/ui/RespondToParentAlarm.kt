/*
 * Sends the user's agreement to help with the alarm, then marks that user's participant entry as
 * helping in the shared list.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrilor.app.data.remote.AlarmParticipant
import com.syrilor.app.data.remote.GatewayApi

suspend fun respondToParentAlarm(
    userId: Int,
    alarmId: State<Int>,
    participants: MutableState<List<AlarmParticipant>>
) {
    // Ids of zero or below are skipped, so nothing is sent and the list stays as it is.
    if (alarmId.value <= 0) return

    GatewayApi.sendHelpResponse(alarmId.value, userId, 1)

    // A new list is assigned rather than mutated so the state sees a new value. If the user is not
    // listed, every entry stays the same.
    val updated = participants.value.map {
        if (it.userId == userId) it.copy(isHelping = 1) else it
    }
    participants.value = updated
}
