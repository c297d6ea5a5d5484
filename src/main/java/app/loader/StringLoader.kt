/*
 * Parses a String into a Coil Uri.
 */
package app.loader

import coil3.Uri
import coil3.toUri
import coil3.request.Options

class StringLoader : ModelLoader<String, Uri> {

    override fun load(data: String, options: Options): Uri {
        return data.toUri()
    }
}
