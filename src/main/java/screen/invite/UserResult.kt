package screen.invite

import app.results.AttachInfo
import com.belbero.model.user.User

/**
 * Delivered through ScreenResults when an employee was invited from the invite screen, so the
 * employees list reloads.
 */
data class UserResult(val user: User) : AttachInfo
