package cache.key

import java.io.File

import coil3.request.Options

/**
 * A [CacheKeyer] for [File].
 *
 * @param addLastModifiedToFileCacheKey If true, include [File.lastModified] in the cache key.
 */
class FileKeyer(private val addLastModifiedToFileCacheKey: Boolean) : CacheKeyer<File> {

    override fun cacheKey(data: File, options: Options): String {
        // With the timestamp, editing a file changes its key. A missing file reads as 0.
        return if (addLastModifiedToFileCacheKey) {
            "${data.path}:${data.lastModified()}"
        } else {
            data.path
        }
    }
}
