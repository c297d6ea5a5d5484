/*
 * Models one API error decoded with kotlinx.serialization, in which key, message and code are
 * required.
 */
package com.belbero.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * The JSON "payload" field fills jsonPayload, while the transient payload string is never
 * serialized.
 */
@Serializable
data class ApiError(
    val key: String,
    val message: String,
    val code: String,
    val value: JsonElement? = null,
    @SerialName("payload")
    val jsonPayload: JsonElement? = null,
    @Transient
    private val payload: String? = null,
)
