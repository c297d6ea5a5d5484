package quateto.image.key

import coil3.request.Options
import coil3.request.addLastModifiedToFileCacheKey
import imageloading.ParsedUri
import imageloading.filePath
import okio.Path.Companion.toPath
import util.isFileUri

internal class FileKeyer : Keyer<ParsedUri> {
    override fun key(data: ParsedUri, options: Options): String? {
        // Keys only file URIs whose options ask for last-modified; otherwise null ignores the
        // data.
        if (!data.isFileUri() || !options.addLastModifiedToFileCacheKey) return null
        val fileName = data.filePath() ?: return null

        // Include the file's last modification time so the key changes when the file does.
        val lastModified = options.fileSystem
            .metadata(fileName.toPath())
            .lastModifiedAtMillis
        // A URI whose lastModified is 1234 yields "<uri>-1234".
        return "$data-$lastModified"
    }
}
