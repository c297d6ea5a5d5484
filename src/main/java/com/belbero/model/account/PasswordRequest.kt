/*
 * Serializable body pairing an email code with an optional new password, which defaults to null.
 */
package com.belbero.model.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordRequest(
    @SerialName("email_code")
    val code: String,
    @SerialName("new_password")
    val password: String? = null
)
