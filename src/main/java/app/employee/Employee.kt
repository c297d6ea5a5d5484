/*
 * Holds one employee's profile fields and a Flow of online state, and derives the name shown to
 * users from the full name and status.
 */
package app.employee

import kotlinx.coroutines.flow.Flow
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.user.Role
import com.belbero.model.user.status.UserStatus

data class Employee(
    val id: Long,
    val fullName: String,
    val status: UserStatus,
    val nickname: String,
    val jobTitle: String,
    val avatarImage: AvatarImage,
    val actionsAvailable: Boolean,
    val suspended: Boolean,
    val active: Boolean,
    val role: Role,
    val email: String,
    val online: Flow<Boolean>
) {
    /**
     * Recomputed on each read; only an isValid of exactly true appends a space and the emoji, so
     * fullName "Ana" with emoji "🌴" gives "Ana 🌴", otherwise plain "Ana".
     */
    val displayName get(): String =
        if (status.isValid == true)
            "$fullName ${status.emoji}"
        else
            fullName
}
