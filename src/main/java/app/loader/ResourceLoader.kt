package app.loader

import android.content.Context
import android.content.res.Resources
import imageloading.ParsedUri
import imageloading.ParsedUriFactory
import coil3.request.Options

class ResourceLoader : ModelLoader<Int, ParsedUri?> {

    /**
     * getResourceEntryName throws NotFoundException for an unknown id; that becomes false here.
     */
    private fun hasResource(data: Int, context: Context): Boolean {
        return try {
            context.resources.getResourceEntryName(data) != null
        } catch (e: Resources.NotFoundException) {
            false
        }
    }

    /**
     * Returns null rather than throwing for an unknown id, so callers must handle null.
     */
    override fun load(data: Int, options: Options): ParsedUri? {
        if (!hasResource(data, options.c())) {
            return null
        }

        return ParsedUriFactory.parse(
            "android.resource://${options.c().packageName}/$data"
        )
    }

}
