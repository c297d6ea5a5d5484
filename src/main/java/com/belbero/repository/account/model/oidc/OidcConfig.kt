/*
 * Holds client id, scope, authorization endpoint, callback URL and hint as one value for
 * kotlinx.serialization.
 */
package com.belbero.repository.account.model.oidc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys follow the SerialName values; scope keeps its property name as its key.
 */
@Serializable
class OidcConfig (
    @SerialName("oauth_client")
    val clientId: String,
    val scope: String,
    @SerialName("authorization_endpoint")
    val authEndpoint: String,
    @SerialName("callback_url")
    val callbackUrl: String,
    @SerialName("kc_idp_hint")
    val kcIdpHint: String
)
