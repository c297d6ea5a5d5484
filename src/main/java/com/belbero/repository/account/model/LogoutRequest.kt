/*
 * Serializable logout body; the nullable account id is written under the key account_id.
 */
package com.belbero.repository.account.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class LogoutRequest(
    @SerialName("account_id")
    private val accountId: Long?
)
