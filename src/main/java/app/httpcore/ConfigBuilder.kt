package app.httpcore

import config.Config
import app.httpcore.ConfigBuilder

/**
 * Applies block to a fresh builder, then builds the Config from it.
 */
internal fun buildConfig(block: ConfigBuilder.() -> Unit): Config {
    return ConfigBuilder()
        .also(block)
        .build()
}
