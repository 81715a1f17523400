package com.syrilor.app.ui

import com.syrilor.app.data.remote.GatewayApi

suspend fun handleStartAlarm(
    userId: Int,
    onOpenPanicScreen: () -> Unit,
    setShowDialog: (Boolean) -> Unit,
    setAlarmId: (Int) -> Unit,
    setPhone: (String) -> Unit,
    setChildName: (String) -> Unit,
    setDistance: (Int) -> Unit,
    gpsLat: Double?,
    gpsLon: Double?
) {
    val status = GatewayApi.getAlarmStatus(userId = userId, gpsLat = gpsLat, gpsLon = gpsLon)
    // Nothing is shown when the caller is not among the alarm's participants; roles other than
    // helper and relative are ignored.
    val me = status.participants.find { it.userId == userId } ?: return

    if (me.role == "helper") {
        // helper who has not answered yet (or declined) → show the helper dialog
        if (me.isHelping == null || me.isHelping == 0) {
            val child = status.participants.find { it.role == "child" }
            // A null alarm id becomes 0; without a listed child, phone and name are empty.
            setAlarmId(status.alarmId ?: 0)
            setPhone(child?.phone ?: "")
            setChildName(child?.fullName ?: "")
            setDistance(me.distance)
            setShowDialog(true)
        }
    } else if (me.role == "relative") {
        // relative → abrir panic screen
        setAlarmId(status.alarmId ?: 0)
        onOpenPanicScreen()
    }
}
