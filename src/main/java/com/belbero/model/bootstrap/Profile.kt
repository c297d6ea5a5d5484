/*
 * Holds a user's profile decoded with kotlinx.serialization, mapping snake_case JSON keys onto the
 * Kotlin properties through SerialName. Every property except id has a default, so a payload that
 * only carries id still decodes, with the other fields taking the values declared here.
 */
package com.belbero.model.bootstrap

import com.belbero.model.company.CompanySettings
import com.belbero.model.user.Role
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: Long,
    val role: Role = Role.USER,
    val jwt: String = "",
    @SerialName("in_company")
    val inCompany: Boolean = false,
    val token: String = "",
    @SerialName("workspace_ids")
    val workspaceIds: List<String>? = arrayListOf(),
    val blocking: Blocking? = null,
    @SerialName("feedback_chat_id")
    val feedbackChatId: Long? = null,
    @SerialName("company_id")
    val companyId: Long? = null,
    @SerialName("company_settings")
    val companySettings: CompanySettings = CompanySettings(),
    @SerialName("confirmation_url")
    val confirmationUrl: String? = null,
    @SerialName("settings")
    val userSettings: UserSettings = UserSettings()
) {
    /**
     * Derived on each read from role alone, so it tracks whatever role was decoded or passed in.
     */
    val isAdmin: Boolean
        get() = role == Role.ADMIN

    companion object {
        /**
         * Sentinel profile with id -1 and every other property at its default, for example role
         * USER and empty jwt and token.
         */
        val empty = Profile(
            id = -1
        )
    }
}
