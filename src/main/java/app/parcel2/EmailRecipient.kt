/*
 * A parcelable deeplink carrying an optional email address; @Parcelize generates its parcel code.
 */
package app.parcel2

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
class EmailRecipient(val email: String?) : Deeplink
