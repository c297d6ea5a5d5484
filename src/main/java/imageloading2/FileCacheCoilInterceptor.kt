/*
 * Rewrites Image requests whose key has a cached file path so Coil loads that path instead;
 * non-Image models, null keys and cache misses continue with the original request.
 */
package imageloading2

import coil3.intercept.Interceptor
import coil3.request.ImageResult
import com.belbero.model.images.Image
import app.storage.ImageCache

class FileCacheCoilInterceptor(
    private val cache: ImageCache,
) : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val model = chain.request.data
        val key = (model as? Image)?.key
            ?: return chain.proceed()

        val path = cache.lookup(key)
        if (path != null) {
            return chain
                .withRequest(
                    chain.request
                        .newBuilder()
                        .data(path)
                        .build(),
                ).proceed()
        }

        // On a miss nothing is stored here.
        return chain.proceed()
    }
}
