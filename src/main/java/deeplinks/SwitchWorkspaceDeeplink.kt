package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Switches to the workspace of profile [id], then follows [next].
 */
@Parcelize
class SwitchWorkspaceDeeplink(val id: Long, val next: Deeplink) : Deeplink
