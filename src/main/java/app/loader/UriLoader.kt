package app.loader

import android.net.Uri
import imageloading.AndroidUriConverter
import imageloading.ParsedUri
import R4.u_2

class UriLoader : ModelLoader<Uri, ParsedUri> {

    /**
     * Options are ignored; the result depends only on the Uri.
     */
    override fun load(data: Uri, options: u_2): ParsedUri {
        return AndroidUriConverter.fromUri(data)
    }
}
