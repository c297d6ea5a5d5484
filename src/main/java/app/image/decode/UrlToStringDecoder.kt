package app.image.decode

import lj.v_2
import u4.l_2

class UrlToStringDecoder : Decoder2<v_2, String> {

    /**
     * Never null: the result is the string form of data.
     */
    override fun decode(data: v_2, options: l_2): String {
        return data.toString()
    }

}
