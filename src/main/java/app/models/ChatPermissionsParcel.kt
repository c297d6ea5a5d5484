/*
 * Parcelable Deeplink pairing a chat id with a flag for whether permissions are granted.
 */
package app.models

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChatPermissionsParcel(
    val chatId: Long,
    val hasPermissions: Boolean,
) : Deeplink
