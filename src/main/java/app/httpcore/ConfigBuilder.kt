package app.httpcore

import io.ktor.http.Headers as Config
import io.ktor.http.HeadersBuilder as ConfigBuilder

/**
 * Applies block to a fresh builder, then builds the Config from it.
 */
internal fun buildConfig(block: ConfigBuilder.() -> Unit): Config {
    return ConfigBuilder()
        .also(block)
        .build()
}
