/*
 * Parcelable Deeplink that carries a single chat id.
 */
package app.models

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChatIdParcel(val id: Long) : Deeplink
