package app.httpcore

import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder

/**
 * Applies block to a fresh builder, then builds the Headers from it.
 */
internal fun buildConfig(block: HeadersBuilder.() -> Unit): Headers {
    return HeadersBuilder()
        .also(block)
        .build()
}
