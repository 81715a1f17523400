/*
 * Carries an authentication result: user id, a code string and whether the user is new.
 */
package com.syrilor.app.data.remote

data class AuthResponse(
    val userId: Int,
    val code: String,
    val isNewUser: Boolean
)
