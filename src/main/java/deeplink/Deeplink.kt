/*
 * Sealed contract for chat deeplinks, so a when over its subtypes needs no else.
 */
package deeplink

import android.net.Uri

sealed interface Deeplink : app.deeplink.Deeplink {

    val focusInput: Boolean

    val sharedUris: List<Uri>?
    val sharedText: String?

    val dropHistory: Boolean

    val initialMessageId: Long

    val scopeUuid: String
}
