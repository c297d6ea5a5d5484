/*
 * Keys every ParsedUri by its string form and never returns null.
 */
package quateto.image.key

import imageloading.ParsedUri
import coil3.request.Options

internal class StringKeyer : Keyer<ParsedUri> {
    override fun key(data: ParsedUri, options: Options) = data.toString()
}
