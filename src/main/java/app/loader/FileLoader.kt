package app.loader

import coil3.Uri as ParsedUri
import coil3.Uri as createUri
import coil3.request.Options
import java.io.File

class FileLoader : ModelLoader<File, ParsedUri> {

    override fun load(data: File, options: Options): ParsedUri {
        // Builds a file-scheme uri from the path as stored, relative or absolute.
        return createUri(scheme = "file", path = data.path)
    }
}
