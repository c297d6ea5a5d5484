/*
 * Turns an HttpUrl into its string form; never returns null.
 */
package app.image.decode

import okhttp3.HttpUrl
import coil3.request.Options

class UrlToStringDecoder : Decoder2<HttpUrl, String> {

    override fun decode(data: HttpUrl, options: Options): String {
        return data.toString()
    }

}
