package com.belbero.model.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a user search entry.
 */
@Serializable
internal class UserSearchEntry(
    @SerialName("id") val id: Long,
    @SerialName("snippet") val snippet: String,
    @SerialName("company_id") val companyId: Long,
    @SerialName("company_type") val companyType: String
)
