/*
 * Carries an account id, company name and timezone as one serializable request value.
 */
package com.belbero.repository.account.model.onboarding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties are private, so other Kotlin code can't read them back; timezone uses its own name as
 * its key.
 */
@Serializable
class CreateWorkspaceRequest(
    @SerialName("account_id")
    private val accountId: Long,
    @SerialName("company_name")
    private val companyName: String,
    private val timezone: String
)
