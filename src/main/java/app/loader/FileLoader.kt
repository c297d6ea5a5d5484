package app.loader

import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import coil3.request.Options
import java.io.File

class FileLoader : ModelLoader<File, ParsedUri> {

    override fun load(data: File, options: Options): ParsedUri {
        // Builds a file-scheme uri from the path as stored, relative or absolute.
        return ParsedUriFactory.create(scheme = "file", path = data.path)
    }
}
