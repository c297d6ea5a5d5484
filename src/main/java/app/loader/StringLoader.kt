package app.loader

import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import R4.u_2

class StringLoader : ModelLoader<String, ParsedUri> {

    override fun load(data: String, options: u_2): ParsedUri {
        // Options are ignored; the string goes to the parser unchanged.
        return ParsedUriFactory.parse(data)
    }
}
