/*
 * Serves thumbnails for AttachImage requests with a thumb key. A cached thumb path is loaded
 * directly; otherwise the full image is loaded under the key stripped of modifiers, drawn into a
 * bitmap by the decoding helper, stored in the cache and returned in place of the full image.
 * Blank keys, non-thumb keys and file URIs pass through untouched.
 */
package imageloading2

import android.annotation.SuppressLint
import android.content.Context
import coil3.asDrawable
import coil3.asImage
import coil3.intercept.Interceptor
import coil3.request.ImageResult
import coil3.request.SuccessResult
import com.belbero.model.images.isThumbKey
import com.belbero.model.images.preset.AttachImage
import com.belbero.model.images.stripModifiers
import app.images2.ImageDecodingHelper
import app.phone.isFileUri
import app.storage.ImageCache

class ThumbCoilInterceptor(
    private val context: Context,
    private val cache: ImageCache,
) : Interceptor {

    private val resizer = ImageDecodingHelper()

    @SuppressLint("NewApi")
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val model = chain.request.data
        if (model !is AttachImage) return chain.proceed()

        // A blank key becomes null so it takes the pass-through branch below.
        val key = model.key.ifBlank { null }
        val uri = model.uri

        if (key == null || !key.isThumbKey() || uri.isFileUri()) {
            return chain.proceed()
        }

        val cached = cache.lookup(key)
        if (cached != null) {
            return chain
                .withRequest(
                    chain.request
                        .newBuilder()
                        .data(cached)
                        .build(),
                ).proceed()
        }

        // Load the full image without the thumb modifiers, then scale it down and cache the thumb.
        val cleanModel = AttachImage(
            uri.toString(),
            key.stripModifiers(),
            model.hash,
            model.requiresAuth,
        )

        val result = chain
            .withRequest(
                chain.request
                    .newBuilder()
                    .data(cleanModel)
                    .build(),
            ).proceed()

        // Errors are returned as is and nothing is cached.
        if (result !is SuccessResult) return result

        val drawable = result.image.asDrawable(context.resources)

        // If conversion yields null, the full-size result is returned uncached.
        val bitmap = resizer.drawableToBitmap(drawable, 100)
            ?: return result

        // Stored under the thumb key, so the lookup above hits on the next request.
        cache.put(uri.toString(), key, bitmap)

        return result.copy(image = bitmap.asImage())
    }
}
