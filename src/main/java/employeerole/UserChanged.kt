package employeerole

import app.results.AttachInfo
import com.belbero.model.user.User

/**
 * Delivered through ScreenResults when an employee's account was changed on the server (its role),
 * so the lists showing the employee take the new user.
 */
data class UserChanged(val user: User) : AttachInfo
