package com.belbero.model.account

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of POST account/login for VK ID sign-in: the authorization code with the PKCE verifier and
 * state it was requested with, and the VK device id. provider is always sent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class VkAuthRequest(
    val code: String,
    @SerialName("code_verifier") val codeVerifier: String,
    val state: String,
    @SerialName("device_id") val deviceId: String,
    @EncodeDefault val provider: String = "vk",
)
