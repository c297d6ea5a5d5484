/*
 * Builds the app's shared Json instance by passing its builder to configureJson. That step relaxes
 * input rules and registers the three Joda serializers as contextual ones.
 */
package app.json.joda

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Configure a Json object.
 */
fun createJson(): Json {
    return Json {
        configureJson(this)
    }
}

/**
 * Procedure for configuring a Json object.
 */
private fun configureJson(json: JsonBuilder) {
    json.apply {
        // Accepts non-strict JSON such as unquoted strings.
        isLenient = true
        ignoreUnknownKeys = true
        // A null or unknown enum value for a non-nullable property with a default falls back to
        // that default.
        coerceInputValues = true

        // Contextual serializers apply only to properties marked @Contextual or looked up by class
        // from this module.
        serializersModule = SerializersModule {
            contextual(DateTime::class, DateTimeSerializer)
            contextual(LocalDate::class, LocalDateSerializer)
            contextual(LocalTime::class, LocalTimeSerializer)
        }
    }
}
