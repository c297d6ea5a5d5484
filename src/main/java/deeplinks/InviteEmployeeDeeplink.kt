package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the screen that invites employees to the company.
 */
@Parcelize
class InviteEmployeeDeeplink : Deeplink
