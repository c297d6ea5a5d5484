package app.image.decode

import android.net.Uri
import u4.l_2

class StringToUriDecoder : Decoder2<String, Uri> {

    override fun decode(data: String, options: l_2): Uri {
        // Uri.parse does no validation, so malformed strings still produce a Uri.
        return Uri.parse(data)
    }

}
