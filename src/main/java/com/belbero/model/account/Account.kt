/*
 * Serializable account record keyed by snake_case JSON names, where defaults let payloads with
 * missing fields still decode and the contextual DateTime fields need a serializer registered at
 * runtime. Name and email checks consult the workspace only when there is exactly one.
 */
package com.belbero.model.account

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Account(
    @SerialName("id") val id: Long,

    @SerialName("email") val email: String = "",

    @SerialName("sso") val sso: Boolean = false,

    @SerialName("provider") val provider: String? = null,
    @SerialName("uid") val uid: String? = null,

    @SerialName("created_at") @Contextual val createdAt: DateTime = DateTime(),
    @SerialName("updated_at") @Contextual val updatedAt: DateTime? = null,

    @SerialName("by_password") val password: Boolean = false,
    @SerialName("state_2fa") val twoFa: TwoFaState = TwoFaState.UNAVAILABLE,

    @SerialName("workspaces") val workspaces: List<Workspace> = emptyList(),
    @SerialName("settings") val settings: AccountSettings = AccountSettings.Default
) {

    /**
     * With zero or several workspaces this returns false without consulting any workspace.
     */
    fun hasUnsetName(): Boolean {
        return workspaces.size == 1 && workspaces.first().hasUnsetName()
    }

    fun hasUnsupportedEmail(): Boolean {
        return workspaces.size == 1 && workspaces.first().hasUnsupportedEmail()
    }

    /**
     * True only when the list holds exactly ten workspaces.
     */
    fun isAtWorkspacesLimit(): Boolean {
        return workspaces.size == 10
    }
}
