/*
 * Turns an OkHttp HttpUrl into a Coil Uri by parsing its string form.
 */
package app.loader

import okhttp3.HttpUrl
import coil3.Uri
import coil3.request.Options
import coil3.toUri

class HttpUrlLoader : ModelLoader<HttpUrl, Uri> {

    override fun load(data: HttpUrl, options: Options): Uri {
        return data.toString().toUri()
    }
}
