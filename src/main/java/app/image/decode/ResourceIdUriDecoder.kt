package app.image.decode

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import u4.l_2

class ResourceIdUriDecoder : Decoder2<Int, Uri> {

    override fun decode(data: Int, options: l_2): Uri? {
        return toUri(data, options)
    }

    fun toUri(data: Int, options: l_2): Uri? {
        // Ids missing from this context's resources yield null.
        if (!resourceExists(data, options.g())) return null
        return Uri.parse(
            "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${options.g().packageName}/$data"
        )
    }

    private fun resourceExists(data: Int, context: Context): Boolean {
        return try {
            context.resources.getResourceEntryName(data) != null
        } catch (e: Resources.NotFoundException) {
            false
        }
    }

}
