/*
 * Pairs a numeric id with a scope UUID string as a parcelable deeplink.
 */
package app.chat.id

import android.os.Parcelable
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
class ScopedId(
    val id: Long,
    val scopeUuid: String,
) : Deeplink, Parcelable
