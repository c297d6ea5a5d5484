package app.loader

import Gj.T_2
import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import R4.u_2

class HttpUrlLoader : ModelLoader<T_2, ParsedUri> {

    /**
     * Options are ignored; only the text form of data is used.
     */
    override fun load(data: T_2, options: u_2): ParsedUri {
        return ParsedUriFactory.create(scheme = "file", path = data.toString())
    }
}
