/*
 * Declares parsing of a Uri into a Deeplink, its supported schemes, and an optional user-id
 * lookup.
 */
package app.deeplink

import android.net.Uri
import com.belbero.repository.account.UserIdFetcher

/**
 * Converter of [Uri] to [Deeplink].
 */
interface DeeplinkResolver {
    fun parseDeeplink(uri: Uri): Deeplink?
    fun fetchUserId(deeplink: Deeplink): Pair<Long, UserIdFetcher.EntityType>? = null
    fun getSchemes(): Array<String>
}
