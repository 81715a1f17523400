/*
 * Requests alarm status with the given coordinates.
 */
package com.syrilor.app.ui

import androidx.compose.runtime.MutableState
import com.syrilor.app.data.remote.GatewayApi

suspend fun updateAlarmStatusForGps(userId: Int, gpsUpdating: MutableState<Boolean>, lat: Double, lon: Double) {
    GatewayApi.getAlarmStatus(userId, lat, lon)
    // Set only after the request returns.
    gpsUpdating.value = true
}
