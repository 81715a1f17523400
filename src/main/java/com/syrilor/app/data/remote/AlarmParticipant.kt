/*
 * Holds one alarm participant's id, role, contact details, optional helping flag, optional
 * coordinates and distance.
 */
package com.syrilor.app.data.remote

data class AlarmParticipant(
    val userId: Int,
    val role: String,
    val isHelping: Int?,
    val fullName: String,
    val phone: String,
    val lat: Double?,
    val lon: Double?,
    val distance: Int
)
