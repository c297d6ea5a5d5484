/*
 * Listens to Coil fetch events to log each fetch's start and end at debug level, and hands
 * network-fetched files for Image requests to the shared cache. Messages are built only when debug
 * is loggable for the tag, while caching on fetchEnd happens whether or not anything is logged.
 */
package imageloading2

import coil3.EventListener
import coil3.decode.DataSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.ImageFetchResult
import coil3.fetch.SourceFetchResult
import coil3.request.ImageRequest
import coil3.request.Options
import com.belbero.model.images.Image
import logging.LogLevel
import logging.messages
import app.storage.ImageCache

internal class FetchLogger(
    private val cache: ImageCache,
) : EventListener() {

    private val logger by messages("ImageProcessing")

    override fun fetchEnd(
        request: ImageRequest,
        fetcher: Fetcher,
        options: Options,
        result: FetchResult?,
    ) {
        val log = logger
        val level = LogLevel.DEBUG
        // This check guards all the string building, so nothing is formatted when debug logging is
        // off.
        if (log.filter.isLoggable(level, log.tag)) {
            val writer = log.writer
            val tag = log.tag
            val builder = StringBuilder()
            builder.append("FetchEnd")
            // Only the data source is tagged here; a null result, or one of neither type, gets no
            // bracket.
            if (result is SourceFetchResult) {
                builder.append("[${result.dataSource}]")
            }
            if (result is ImageFetchResult) {
                builder.append("[${result.dataSource}]")
            }
            builder.append(": request = ${request.data}; ")
            if (result is SourceFetchResult) {
                builder.append("file = ${result.source.file()}; ")
            }
            if (result is ImageFetchResult) {
                builder.append("drawable = ${result.image}; ")
            }
            writer.log(level, tag, builder.toString())
        }

        // Files fetched from the network are handed to the cache.
        if (result is SourceFetchResult) {
            // Results served from memory or disk are skipped, so only newly downloaded files reach
            // the cache; non-Image models are ignored.
            if (result.dataSource == DataSource.NETWORK) {
                (request.data as? Image)?.let { image ->
                    val source = result.source.fileSystem
                        .source(result.source.file())

                    // Opens a fresh read source on the fetched file through its own file system
                    // and passes it to the cache with the model.
                    cache.store(image, source)
                }
            }
        }
    }

    override fun fetchStart(
        request: ImageRequest,
        fetcher: Fetcher,
        options: Options,
    ) {
        val log = logger
        val level = LogLevel.DEBUG
        if (log.filter.isLoggable(level, log.tag)) {
            val writer = log.writer
            val tag = log.tag
            val data = request.data
            // Only the fetcher's simple class name is logged, not its fully qualified name.
            val simpleName = fetcher.javaClass.simpleName
            writer.log(
                level,
                tag,
                "FetchStart: request = $data; fetcher = $simpleName; options = $options",
            )
        }
    }
}
