package app.format.plugins

import io.ktor.serialization.kotlinx.KotlinxSerializationExtension as FormatHandler
import kotlinx.serialization.SerialFormat as Format

/**
 * Handlers keep provider order, and providers returning null are skipped. The result is empty when
 * none match.
 */
fun findHandlers(format: Format): List<FormatHandler> = buildList {
    providers.forEach { provider ->
        provider.extension(format)?.let(::add)
    }
}
