/*
 * Describes one related person by id, full name, phone and role.
 */
package com.syrilor.app.data.remote

data class RelationItem(
    val id: Int,
    val fullName: String,
    val phone: String,
    val role: String
)
