/*
 * Registers kotlinx JSON serialization for a content type on a Ktor configuration, using a shared,
 * permissive Json instance unless one is passed in.
 */
package app.serialization.json

import io.ktor.http.ContentType
import io.ktor.serialization.Configuration
import io.ktor.serialization.kotlinx.serialization
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

private val DEFAULT = Json {
    configure()
}

fun Configuration.install(
    json: Json = DEFAULT,
    contentType: ContentType = ContentType.Application.Json,
) {
    serialization(contentType, json)
}

/**
 * Accepts lenient input, NaN and Infinity, and structured map keys; encodes default-valued
 * properties and writes compact output.
 */
private fun JsonBuilder.configure() {
    encodeDefaults = true
    isLenient = true
    allowSpecialFloatingPointValues = true
    allowStructuredMapKeys = true
    prettyPrint = false
    useArrayPolymorphism = false
}
