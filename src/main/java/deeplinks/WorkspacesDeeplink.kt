package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the list of workspaces. With an account id (not -1) the list reports that account's
 * error once accounts load.
 */
@Parcelize
class WorkspacesDeeplink(val accountId: Long = -1L) : Deeplink
