/*
 * Turns an Android resource id into an android.resource Uri for the app's own package, or null
 * when the id names no resource.
 */
package app.loader

import android.content.Context
import android.content.res.Resources
import coil3.Uri
import coil3.toUri
import coil3.request.Options

class ResourceLoader : ModelLoader<Int, Uri?> {

    private fun hasResource(data: Int, context: Context): Boolean {
        return try {
            // getResourceEntryName throws NotFoundException for an unknown id, which is caught as
            // false.
            context.resources.getResourceEntryName(data) != null
        } catch (e: Resources.NotFoundException) {
            false
        }
    }

    override fun load(data: Int, options: Options): Uri? {
        if (!hasResource(data, options.context)) {
            return null
        }

        // The Uri holds the numeric id, not the entry name.
        return "android.resource://${options.context.packageName}/$data".toUri()
    }

}
