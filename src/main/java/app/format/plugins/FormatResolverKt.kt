package app.format.plugins

import io.ktor.serialization.kotlinx.KotlinxSerializationExtension
import kotlinx.serialization.SerialFormat

/**
 * Asks each discovered provider for an extension for the given format, keeping non-null results in
 * provider order.
 */
fun findHandlers(format: SerialFormat): List<KotlinxSerializationExtension> = buildList {
    providers.forEach { provider ->
        provider.extension(format)?.let(::add)
    }
}
