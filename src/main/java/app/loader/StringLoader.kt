package app.loader

import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import coil3.request.Options

class StringLoader : ModelLoader<String, ParsedUri> {

    override fun load(data: String, options: Options): ParsedUri {
        // Options are ignored; the string goes to the parser unchanged.
        return ParsedUriFactory.parse(data)
    }
}
