/*
 * Adds File mapping, jar-file URI fetching and ByteBuffer fetching to a registry. The adds are
 * chained and the same builder is returned; the options are never read.
 */
package imageloading

import coil3.ComponentRegistry
import coil3.RealImageLoader
import coil3.fetch.ByteBufferFetcher
import coil3.fetch.JarFileFetcher
import coil3.map.FileMapper
import java.io.File
import java.nio.ByteBuffer

fun ComponentRegistry.Builder.registerFileComponents(options: RealImageLoader.Options): ComponentRegistry.Builder = this
    .add(FileMapper(), File::class)
    .add(JarFileFetcher.Factory(), ParsedUri::class)
    .add(ByteBufferFetcher.Factory(), ByteBuffer::class)
