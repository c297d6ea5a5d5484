package app.loader

import coil3.Uri as ParsedUri
import coil3.toUri
import coil3.request.Options

class StringLoader : ModelLoader<String, ParsedUri> {

    override fun load(data: String, options: Options): ParsedUri {
        // Options are ignored; the string goes to the parser unchanged.
        return data.toUri()
    }
}
