package app.image.decode

import okhttp3.HttpUrl as v_2
import coil3.request.Options

class UrlToStringDecoder : Decoder2<v_2, String> {

    /**
     * Never null: the result is the string form of data.
     */
    override fun decode(data: v_2, options: Options): String {
        return data.toString()
    }

}
