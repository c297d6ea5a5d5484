package share

import android.content.Intent
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Carries content shared to the app from another one: the [intent] it came with.
 */
@Parcelize
class ShareDeeplink(val intent: Intent) : Deeplink
