/*
 * Converts an Android platform Uri into Coil's own Uri type, imported as ParsedUri because both
 * types are named Uri.
 */
package app.loader

import android.net.Uri
import coil3.Uri as ParsedUri
import coil3.toCoilUri
import coil3.request.Options

class UriLoader : ModelLoader<Uri, ParsedUri> {

    override fun load(data: Uri, options: Options): ParsedUri {
        return data.toCoilUri()
    }
}
