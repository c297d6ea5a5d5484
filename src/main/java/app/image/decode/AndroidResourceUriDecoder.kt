/*
 * Rewrites an android.resource URI that names a resource by type and name into one that names it
 * by numeric id; other URIs give null.
 */
package app.image.decode

import android.content.ContentResolver
import android.net.Uri
import coil3.request.Options

class AndroidResourceUriDecoder : Decoder2<Uri, Uri> {

    override fun decode(data: Uri, options: Options): Uri? {
        if (!isAndroidResourceUri(data)) return null

        val authority = data.authority.orEmpty()
        val resources = options.context.packageManager.getResourcesForApplication(authority)
        val type = data.pathSegments[0]
        val name = data.pathSegments[1]
        val id = resources.getIdentifier(name, type, authority)

        // A zero id means no match, and it throws instead of returning null.
        check(id != 0) { "Invalid android.resource URI: $data"}
        return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://$authority/$id")
    }

    private fun isAndroidResourceUri(data: Uri): Boolean {
        return data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE
                && data.authority?.isNotBlank() == true
                && data.pathSegments.size == 2
    }

}
