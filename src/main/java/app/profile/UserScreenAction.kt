/*
 * Lists the events the profile screen can emit: parameterless singletons, plus tab and field
 * actions that carry their target.
 */
package app.profile

sealed interface UserScreenAction {
    data object EditProfile : UserScreenAction
    data object EditStatus : UserScreenAction
    data object OpenUserActions : UserScreenAction
    data object OpenUserChat : UserScreenAction
    data object OpenAvatar : UserScreenAction
    data object CopyUserLink : UserScreenAction
    data object ExitScreen : UserScreenAction
    data class OpenTabActions(val tab: PreviewTab) : UserScreenAction
    /**
     * Click and long click both carry a SimpleFieldData, so tag fields cannot be sent as click
     * targets.
     */
    data class FieldClick(val fieldData: SimpleFieldData) : UserScreenAction
    data class FieldLongClick(val fieldData: SimpleFieldData) : UserScreenAction
}
