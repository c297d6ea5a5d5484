/*
 * Serializable wrapper for an OAuth authorization URI read from the authorization_uri field.
 */
package com.belbero.repository.account.model.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The internal constructor limits direct creation to this module.
 */
@Serializable
class OAuthUrl internal constructor(
    @SerialName("authorization_uri")
    val authorizationUri: String,
)
