/*
 * Maps a list loading state plus the current search query to the state shown on the invite screen,
 * offering an email invite only when inviting is allowed.
 */
package app.invite

import ui.list.ListState
import ui.views.validator.emailAddressValidator
import ui.views.validator.emailValidator

internal fun ListState.toInviteState(
    query: String,
    canInvite: Boolean
) = when (this) {
    ListState.LOADING,
    ListState.REFRESH_LOADING -> InviteState.Loading

    ListState.ERROR -> InviteState.Error

    ListState.EMPTY,
    ListState.EMPTY_SEARCH -> when {
        emailAddressValidator(query) && canInvite -> InviteState.InviteEmail(
            query
        )

        emailValidator(query) && canInvite -> InviteState.EmptyAlmostEmail
        else -> InviteState.EmptyResult(canInvite)
    }

    else -> InviteState.List
}
