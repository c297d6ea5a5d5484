package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the set-up of an account (company, own profile, invites) over the workspaces list.
 */
@Parcelize
class AccountSetupDeeplink(val accountId: Long, val skipCompany: Boolean = false) : Deeplink
