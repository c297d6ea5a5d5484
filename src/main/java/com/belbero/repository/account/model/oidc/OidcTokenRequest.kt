/*
 * Pairs a client id with an access token as one kotlinx.serialization value; both are required
 * strings.
 */
package com.belbero.repository.account.model.oidc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OidcTokenRequest(
    @SerialName("oauth_client")
    val clientId: String,
    @SerialName("access_token")
    val accessToken: String
)
