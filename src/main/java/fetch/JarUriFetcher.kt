/*
 * Reads an image stored inside an archive named by a jar:file URI. The path is split at its first
 * '!' into the archive path and the entry path, and the archive is opened with openZip on
 * options.fileSystem. The entry is then returned as a DISK source, with a mime type taken from its
 * extension.
 */
package fetch

import coil3.ImageLoader
import coil3.Uri
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.util.MimeTypeMap
import okio.Path.Companion.toPath
import okio.openZip

class JarUriFetcher(
    private val uri: Uri,
    private val options: Options
) : Fetcher {
    override suspend fun fetch(): FetchResult {
        // A null path becomes empty, which contains no '!' and so throws below.
        val path = uri.path.orEmpty()
        // For "/libs/a.jar!/img/x.png", the '!' is at index 11, giving the archive "/libs/a.jar"
        // and the entry "/img/x.png", and "png" is then looked up as the extension.
        val separatorIndex = path.indexOf('!')
        if (separatorIndex == -1) {
            error("Invalid jar:file URI: $uri")
        }

        val jarFilePath = path.substring(startIndex = 0, endIndex = separatorIndex)
        val jarFileSource = jarFilePath.toPath()

        val resourcePath = path.substring(startIndex = separatorIndex + 1, endIndex = path.length)
        val resourceSource = resourcePath.toPath()
        return SourceFetchResult(
            source = ImageSource(
                resourceSource,
                options.fileSystem.openZip(jarFileSource)
            ),
            mimeType = MimeTypeMap.getMimeTypeFromExtension(resourceSource.name.substringAfterLast('.', "")),
            dataSource = DataSource.DISK
        )
    }

    class JarUriFactory : Fetcher.Factory<Uri> {

        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            if (!isJarFile(data)) {
                return null
            }
            return JarUriFetcher(data, options)
        }

        private fun isJarFile(data: Uri): Boolean {
            // The match is exact, so any other scheme makes create return null.
            return data.scheme == "jar:file"
        }
    }
}
