/*
 * Parcelable Deeplink for a scheduled message; every field has a default (-1, empty string or
 * null), so it can be built with no arguments.
 */
package app.models

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScheduledMessage(
    val chatId: Long = -1L,
    val clientId: Long = -1L,
    val dueAt: Long = -1L,
    val content: String = "",
    val from: String? = null,
) : Deeplink
