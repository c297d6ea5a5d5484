/*
 * Turns a File into a Coil Uri with the file scheme and the file's path.
 */
package app.loader

import coil3.Uri
import coil3.request.Options
import java.io.File

class FileLoader : ModelLoader<File, Uri> {

    override fun load(data: File, options: Options): Uri {
        return Uri(scheme = "file", path = data.path)
    }
}
