/*
 * Requests the alarm status for a user, with optional current coordinates, and runs the network
 * call on the IO dispatcher. Nothing is returned to the caller.
 */
package com.syrilor.app.ui

import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshAlarmStatus(
    userId: Int,
    currentLat: Double?,
    currentLon: Double?
) {
    withContext(Dispatchers.IO) {
        GatewayApi.getAlarmStatus(
            userId,
            currentLat,
            currentLon
        )
    }

}
