package app.serialization.json

import app.format.config.SerializationConfiguration
import app.format.plugins.serialization
import app.http.ContentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Built once and shared by every install call that passes no Json of its own.
 */
private val DEFAULT = Json {
    configure()
}

fun SerializationConfiguration.install(
    json: Json = DEFAULT,
    contentType: ContentType = ContentType.Application.Json,
) {
    serialization(contentType, json)
}

private fun JsonBuilder.configure() {
    f(true)
    h(true)
    c(true)
    d(true)
    i(false)
    k(false)
}
