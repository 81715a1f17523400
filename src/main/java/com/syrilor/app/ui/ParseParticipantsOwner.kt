package com.syrilor.app.ui

import com.syrilor.app.PushEvent
import com.syrilor.app.data.remote.AlarmParticipant
import com.syrilor.app.data.remote.GatewayApi

/**
 * Reads a participants-update push: its body holds the participants in the gateway's own <item>
 * form. A body without items keeps the current list. The owner is the "child" participant; her
 * position is handed on as (lat, lon), or null while it is unknown.
 */
fun parseParticipantsOwner(
    event: PushEvent,
    participants: List<AlarmParticipant>,
    onParsed: (List<AlarmParticipant>, Pair<Double, Double>?) -> Unit
) {
    val list = GatewayApi.parseAlarmStatus(event.body).participants.ifEmpty { participants }
    val owner = list.find { it.role == "child" }
    val ownerLat = owner?.lat
    val ownerLon = owner?.lon
    onParsed(list, if (ownerLat != null && ownerLon != null) ownerLat to ownerLon else null)
}
