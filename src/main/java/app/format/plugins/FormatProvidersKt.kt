/*
 * Discovers every KotlinxSerializationExtensionProvider registered through ServiceLoader, using
 * the provider interface's own class loader, and keeps them in a list.
 */
package app.format.plugins

import io.ktor.serialization.kotlinx.KotlinxSerializationExtensionProvider
import java.util.ServiceLoader

internal val providers: List<KotlinxSerializationExtensionProvider> =
    ServiceLoader.load(KotlinxSerializationExtensionProvider::class.java, KotlinxSerializationExtensionProvider::class.java.classLoader).toList()
