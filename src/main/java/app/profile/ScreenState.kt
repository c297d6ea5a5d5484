/*
 * Models the profile screen as loading, error or content; only Content carries the user, rights
 * and field lists.
 */
package app.profile

import com.belbero.model.user.User

sealed interface ScreenState {
    /**
     * Returns null for Loading and Error.
     */
    fun asContent(): Content? = this as? Content

    data object Loading : ScreenState
    data class Error(val isNotFoud: Boolean) : ScreenState
    data class Content(
        val user: User,
        val canWriteMessage: UserIdRequest,
        val userRights: UserRights,
        val mainFields: List<FieldData>,
        val additionalFields: List<FieldData>
    ) : ScreenState
}
