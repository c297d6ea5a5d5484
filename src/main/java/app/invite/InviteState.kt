package app.invite

/*
 * Represents different states of the Invite UI
 */
sealed interface InviteState {
    data object Loading : InviteState

    data object Error : InviteState

    /**
     * The query passed emailValidator but not emailAddressValidator.
     */
    data object EmptyAlmostEmail : InviteState

    /**
     * @property canInvite defines whether the user has the ability to invite users or not.
     */
    class EmptyResult(val canInvite: Boolean) : InviteState

    /**
     * Holds the query that passed the full address check.
     */
    class InviteEmail(val email: String) : InviteState

    data object List : InviteState
}
