/*
 * Builds an image loader's coroutine scope and registers the string, path and URI components. When
 * the options enable it, fetcher and decoder factories found through the service loader are
 * registered too. Those service-loaded factories are sorted by descending priority before
 * registration, and entries with a null factory or type are dropped.
 */
package imageloading

import coil3.ComponentRegistry
import coil3.RealImageLoader
import coil3.decode.Decoder
import coil3.fetch.ByteArrayFetcher
import coil3.fetch.DataUriFetcher
import fetch.Fetcher
import fetch.FileUriFetcher
import coil3.key.FileUriKeyer
import coil3.key.UriKeyer
import coil3.map.PathMapper
import coil3.map.StringMapper
import coil3.serviceLoaderEnabled
import coil3.util.FetcherServiceLoaderTarget
import coil3.util.Logger
import coil3.util.ServiceLoaderComponentRegistry
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okio.Path

fun newCoroutineScope(logger: Logger?): CoroutineScope = createCoroutineScope(logger)

/**
 * SupervisorJob keeps one failed child from cancelling the scope. The handler logs every uncaught
 * exception instead of rethrowing it.
 */
private fun createCoroutineScope(logger: Logger?): CoroutineScope = CoroutineScope(
    SupervisorJob() + object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // With a null logger the exception is dropped without any output.
            logger?.log("ImageLoader", Logger.Level.Error, null, exception)
        }
    }
)

fun ComponentRegistry.Builder.registerComponents(): ComponentRegistry.Builder = this
    .add(StringMapper(), String::class)
    .add(PathMapper(), Path::class)
    .add(FileUriKeyer(), ParsedUri::class)
    .add(UriKeyer(), ParsedUri::class)
    .add(FileUriFetcher.Factory(), ParsedUri::class)
    .add(ByteArrayFetcher.Factory(), ByteArray::class)
    .add(DataUriFetcher.Factory(), ParsedUri::class)

fun ComponentRegistry.Builder.registerWithOptions(options: RealImageLoader.Options): ComponentRegistry.Builder = apply {
    if (options.serviceLoaderEnabled) {
        // These run only when serviceLoaderEnabled is set; otherwise the builder is returned
        // unchanged.
        addFetcherFactories { fetcherPairs() }
        addDecoderFactories { mapperList() }
    }
}

@Suppress("UNCHECKED_CAST")
private fun fetcherPairs(): List<Pair<Fetcher.Factory<out Any>, KClass<out Any>>> {
    return ServiceLoaderComponentRegistry.fetchers
        .sortedWith { o1, o2 -> compareValues(o2.priority(), o1.priority()) }
        .mapNotNull { fetcherTarget ->
            fetcherTarget as FetcherServiceLoaderTarget<Any>
            // A target is skipped if either its factory or its type is null.
            fetcherTarget.factory()?.let { factory -> fetcherTarget.type()?.let { Pair(factory, it) } }
        }
}

private fun mapperList(): List<Decoder.Factory> {
    return ServiceLoaderComponentRegistry.decoders
        .sortedWith { o1, o2 -> compareValues(o2.priority(), o1.priority()) }
        .mapNotNull { mapperTarget -> mapperTarget.factory() }
}
