/*
 * Holds one notification: sender name and phone, type, type text and creation-time string.
 */
package com.syrilor.app.data.remote

data class NotificationDto(
    val id: Int,
    val fromName: String,
    val fromPhone: String,
    val type: String,
    val typeText: String,
    val createdAt: String
)
