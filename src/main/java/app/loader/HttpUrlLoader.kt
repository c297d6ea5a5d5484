package app.loader

import okhttp3.HttpUrl as T_2
import coil3.Uri as ParsedUri
import coil3.Uri as createUri
import coil3.request.Options
import coil3.toUri

class HttpUrlLoader : ModelLoader<T_2, ParsedUri> {

    /**
     * Options are ignored; only the text form of data is used.
     */
    override fun load(data: T_2, options: Options): ParsedUri {
        return data.toString().toUri()
    }
}
