package app.image.svg

import app.request.Options
import imageloading.Tags
import imageloading.getTag

/**
 * Reads as null when the request carries no CSS tag.
 */
private val CssKey = Tags.Key<String?>(null)

val Options.css: String?
    get() = getTag(CssKey)
