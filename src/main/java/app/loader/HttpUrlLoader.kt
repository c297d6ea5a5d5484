package app.loader

import Gj.T_2
import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import coil3.request.Options

class HttpUrlLoader : ModelLoader<T_2, ParsedUri> {

    /**
     * Options are ignored; only the text form of data is used.
     */
    override fun load(data: T_2, options: Options): ParsedUri {
        return ParsedUriFactory.create(scheme = "file", path = data.toString())
    }
}
