package quateto.image.key

import gj.CacheKeys
import imageloading.ParsedUri
import imageloading.filePath
import request.Options
import request.shouldAddLastModified
import util.isFileUri

internal class FileKeyer : Keyer<ParsedUri> {
    override fun key(data: ParsedUri, options: Options): String? {
        // Keys only file URIs whose options ask for last-modified; otherwise null ignores the
        // data.
        if (!data.isFileUri() || !options.shouldAddLastModified()) return null
        val fileName = data.filePath() ?: return null

        // Include the file's last modification time so the key changes when the file does.
        val lastModified = options.fileSystem
            .metadata(CacheKeys.of(fileName))
            .lastModified
        // A URI whose lastModified is 1234 yields "<uri>-1234".
        return "$data-$lastModified"
    }
}
