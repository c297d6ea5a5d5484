package app.image.svg

import coil3.Extras as Tags
import coil3.getExtra as getTag
import coil3.request.Options

/**
 * Reads as null when the request carries no CSS tag.
 */
private val CssKey = Tags.Key<String?>(null)

val Options.css: String?
    get() = getTag(CssKey)
