/*
 * Exposes an optional CSS string stored in Coil request extras.
 */
package app.image.svg

import coil3.Extras
import coil3.getExtra
import coil3.request.Options

private val CssKey = Extras.Key<String?>(null)

val Options.css: String?
    get() = getExtra(CssKey)
