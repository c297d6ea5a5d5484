/*
 * Maps a URI holding an absolute local path, with a file scheme or none, to a File; asset and
 * other URIs give null.
 */
package app.image.decode

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import coil3.request.Options

class UriToFileDecoder : Decoder2<Uri, File> {

    override fun decode(data: Uri, options: Options): File? {
        if (!isLocalFileUri(data)) return null
        return if (data.scheme == ContentResolver.SCHEME_FILE) {
            data.path?.let { File(it) }
        } else {
            // Without a scheme the whole URI is taken as a literal file path.
            File(data.toString())
        }
    }

    private fun isLocalFileUri(data: Uri): Boolean {
        return !(data.scheme == ContentResolver.SCHEME_FILE && data.pathSegments.firstOrNull() == "android_asset") &&
                (data.scheme == null || data.scheme == ContentResolver.SCHEME_FILE) &&
                data.path.orEmpty().startsWith('/') &&
                data.pathSegments.firstOrNull() != null
    }

}
