/*
 * Registers nothing and returns the builder unchanged, ignoring the options.
 */
package imageloading

import coil3.ComponentRegistry
import coil3.RealImageLoader

fun ComponentRegistry.Builder.registerEmpty(options: RealImageLoader.Options): ComponentRegistry.Builder = this
