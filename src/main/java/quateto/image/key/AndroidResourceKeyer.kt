package quateto.image.key

import android.content.ContentResolver
import imageloading.ParsedUri
import coil3.request.Options
import util.configurationKey

internal class AndroidResourceKeyer : Keyer<ParsedUri> {
    override fun key(data: ParsedUri, options: Options): String? {
        // Non-resource URIs return null, so this keyer ignores them.
        if (data.scheme != ContentResolver.SCHEME_ANDROID_RESOURCE) return null

        // Android resources can change with the configuration, so the key
        // includes a value derived from the current configuration.
        return "$data:${options.context.resources.configuration.configurationKey}"
    }
}
