package app.links

import android.net.Uri
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * A link opened in the app by its address, [uri].
 */
@Parcelize
class UrlDeeplink(val uri: Uri) : Deeplink
