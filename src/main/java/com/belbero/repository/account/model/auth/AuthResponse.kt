/*
 * Serializable authentication result holding an optional token, account id, new-account flag and
 * optional reason.
 */
package com.belbero.repository.account.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields absent from the JSON take their defaults, leaving accountId at -1.
 */
@Serializable
class AuthResponse(
    @SerialName("is_new")
    val isNew: Boolean = false,
    @SerialName("jwt")
    val jwt: String? = null,
    @SerialName("account_id")
    val accountId: Long = -1,
    @SerialName("reason")
    val reason: String? = null,
)
