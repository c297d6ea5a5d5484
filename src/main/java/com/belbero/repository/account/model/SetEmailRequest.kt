/*
 * Serializable body that pairs a new email with a code, which is sent as code_new.
 */
package com.belbero.repository.account.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SetEmailRequest(
    private val email: String,

    @SerialName("code_new")
    private val code: String
)
