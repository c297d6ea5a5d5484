package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the role editor of the employee [id].
 */
@Parcelize
class EmployeeRoleDeeplink(val id: Long) : Deeplink
