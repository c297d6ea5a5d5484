/*
 * Maps URI path keys to resolvers and Deeplink classes to navigators; registering a key again
 * replaces its earlier entry, and lookups return null when nothing matches.
 */
package app.navigation

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import kotlin.reflect.KClass

class DeeplinkRegistry {

    private val parsers = mutableMapOf<String, DeeplinkResolver>()
    private val navigators = mutableMapOf<KClass<out Deeplink>, DeeplinkNavigator>()

    fun findNavigator(deeplink: Deeplink): DeeplinkNavigator? {
        // Lookup uses the exact runtime class, so a subclass of a registered Deeplink class finds
        // nothing.
        return navigators[deeplink::class]
    }

    // Returns the parser of the first registered key that appears among the URI's path segments.
    fun findParser(uri: Uri): DeeplinkResolver? {
        val path = uri.pathSegments

        // mutableMapOf keeps insertion order, and a key matches only a whole path segment.
        return parsers.entries.firstOrNull { (key, _) -> path.contains(key) }?.value
    }

    fun registerParser(paths: Array<String>, parser: DeeplinkResolver) {
        paths.forEach { parsers[it] = parser }
    }

    fun registerNavigator(deeplinks: Array<KClass<out Deeplink>>, navigator: DeeplinkNavigator) {
        deeplinks.forEach { navigators[it] = navigator }
    }
}
