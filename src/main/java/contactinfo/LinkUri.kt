package contactinfo

import android.net.Uri
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * A [Deeplink] implementation for a link URI.
 *
 * @property uri The link [Uri].
 */
@Parcelize
class LinkUri(
    val uri: Uri,
) : Deeplink
