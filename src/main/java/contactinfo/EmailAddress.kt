package contactinfo

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * A [Deeplink] implementation for an email address.
 *
 * @property email The email address string.
 */
@Parcelize
class EmailAddress(
    val email: String,
) : Deeplink
