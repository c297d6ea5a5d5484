package contactinfo

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * A [Deeplink] implementation for a phone number.
 *
 * @property phone The phone number string.
 */
@Parcelize
class PhoneNumber(
    val phone: String,
) : Deeplink
