/*
 * Builds cache keys for URIs, using the URI's text as the key.
 */
package cache.key

import android.content.ContentResolver
import android.net.Uri

import coil3.request.Options

import util.configurationKey

/** A [CacheKeyer] for [Uri]s. */
class UriKeyer : CacheKeyer<Uri> {

    override fun cacheKey(data: Uri, options: Options): String {
        // Android resource URIs also get the configuration key appended, so each configuration
        // gets a separate key.
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            "$data-${options.context.resources.configuration.configurationKey}"
        } else {
            data.toString()
        }
    }
}
