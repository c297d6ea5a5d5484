package app.format.plugins

import app.format.Format

/**
 * Handlers keep provider order, and providers returning null are skipped. The result is empty when
 * none match.
 */
fun findHandlers(format: Format): List<FormatHandler> = buildList {
    providers.forEach { provider ->
        provider.createHandler(format)?.let(::add)
    }
}
