/*
 * Serializable body inviting several emails under one company role, optionally with chat IDs.
 */
package com.belbero.model.company.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InviteEmployeesRequest(
    val emails: List<String>,
    @SerialName("company_role")
    val role: String,
    @SerialName("chat_ids")
    val chatIds: List<Long>? = null,
)
