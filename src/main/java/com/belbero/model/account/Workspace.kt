package com.belbero.model.account

import com.belbero.model.company.Company
import com.belbero.model.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One workspace of an account (GET workspaces, POST workspaces): the user's profile in a company
 * and the company itself. profile.id is the user id that selects the workspace.
 */
@Serializable
data class Workspace(
    @SerialName("profile") val profile: User,
    @SerialName("company") val company: Company,
    @SerialName("unread_messages_count") val unreadMessagesCount: Int = 0,
    @SerialName("unsupported_email") val unsupportedEmail: Boolean = false,
) {

    /**
     * The profile has no name yet, so it must be set before the workspace is entered.
     */
    fun hasUnsetName(): Boolean = profile.name.isNullOrEmpty()

    /**
     * The account's email may not be used in this workspace.
     */
    fun hasUnsupportedEmail(): Boolean = unsupportedEmail

    /**
     * Badge text of the unread count, capped at "99+".
     */
    fun unreadText(): String = if (unreadMessagesCount > 99) "99+" else unreadMessagesCount.toString()
}
