/*
 * Serializable request body that sends an email, a reason and a retry flag.
 */
package com.belbero.repository.account.model

import kotlinx.serialization.Serializable

@Serializable
internal class AccountCodeRequest(
    private val email: String,
    private val reason: String,
    private val retry: Boolean
)
