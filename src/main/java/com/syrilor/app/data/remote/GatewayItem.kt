/*
 * Pairs a key with its value for one language tag.
 */
package com.syrilor.app.data.remote

data class GatewayItem(
    val key: String,
    val value: String,
    val lang: String
)
