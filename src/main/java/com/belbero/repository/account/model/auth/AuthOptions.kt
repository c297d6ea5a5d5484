/*
 * Serializable flags saying whether password sign-in and single sign-on are available.
 */
package com.belbero.repository.account.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AuthOptions (
    @SerialName("by_password")
    val password: Boolean,
    @SerialName("by_sso")
    val sso: Boolean,
)
