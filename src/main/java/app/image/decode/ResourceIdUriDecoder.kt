/*
 * Turns a resource id into an android.resource URI under the context's own package, returning null
 * when the id names no resource.
 */
package app.image.decode

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import coil3.request.Options

class ResourceIdUriDecoder : Decoder2<Int, Uri> {

    override fun decode(data: Int, options: Options): Uri? {
        return toUri(data, options)
    }

    fun toUri(data: Int, options: Options): Uri? {
        if (!resourceExists(data, options.context)) return null
        return Uri.parse(
            "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${options.context.packageName}/$data"
        )
    }

    private fun resourceExists(data: Int, context: Context): Boolean {
        return try {
            // An unknown id makes the lookup throw NotFoundException, which counts as missing.
            context.resources.getResourceEntryName(data) != null
        } catch (e: Resources.NotFoundException) {
            false
        }
    }

}
