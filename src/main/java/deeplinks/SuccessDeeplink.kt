package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Reports that a flow (such as setting the email) finished successfully.
 */
@Parcelize
class SuccessDeeplink : Deeplink
