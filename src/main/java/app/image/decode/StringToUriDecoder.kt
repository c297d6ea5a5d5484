/*
 * Parses any string into a Uri; this decoder never returns null.
 */
package app.image.decode

import android.net.Uri
import coil3.request.Options

class StringToUriDecoder : Decoder2<String, Uri> {

    override fun decode(data: String, options: Options): Uri {
        return Uri.parse(data)
    }

}
