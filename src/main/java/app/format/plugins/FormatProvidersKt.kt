package app.format.plugins

import io.ktor.serialization.kotlinx.KotlinxSerializationExtensionProvider as FormatProvider
import java.util.ServiceLoader

/**
 * Providers are loaded once, on first access, with the interface's class loader.
 */
internal val providers: List<FormatProvider> =
    ServiceLoader.load(FormatProvider::class.java, FormatProvider::class.java.classLoader).toList()
