/*
 * Supplies a JSON serialization extension for a given format, and nothing for any format that is
 * not kotlinx Json.
 */
package app.serialization.json

import app.format.plugins.SerializationExtension
import app.format.plugins.SerializationExtensionProvider
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.json.Json

class JsonConverterFactory : SerializationExtensionProvider {
    override fun create(format: SerialFormat): SerializationExtension? {
        // Only Json instances get wrapped; null means no extension for this format.
        if (format !is Json) return null
        return JsonExtension(format)
    }
}
