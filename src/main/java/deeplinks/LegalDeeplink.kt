package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the legal consent of an account; [next] is followed once it is given.
 */
@Parcelize
class LegalDeeplink(val accountId: Long, val next: Deeplink) : Deeplink
