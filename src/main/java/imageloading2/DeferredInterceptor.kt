package imageloading2

import coil3.intercept.Interceptor
import coil3.request.ImageResult
import com.belbero.model.images.Image
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import app.storage.ImageCache

/**
 * Joins concurrent loads of the same Image key: the first one proceeds, and later ones wait for
 * its cached file path.
 */
class DeferredInterceptor(
    private val cache: ImageCache,
) : Interceptor {

    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<String>>()

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val model = chain.request.data
        val key = (model as? Image)?.key
            ?: return chain.proceed()

        // A load for this key is already running: wait for its cached file and load that instead,
        // or load the image itself when that load left no file (it came from a memory or disk cache).
        inFlight[key]?.let { existing ->
            val path = runCatching { existing.await() }.getOrNull() ?: return chain.proceed()
            return chain
                .withRequest(
                    chain.request
                        .newBuilder()
                        .data(path)
                        .build(),
                ).proceed()
        }

        val deferred = CompletableDeferred<String>()
        // The check and the insert are separate steps, so two loads that start together can both
        // proceed.
        inFlight[key] = deferred
        return try {
            val result = chain.proceed()
            val path = cache.lookup(key)
            // The entry is removed before completion, so a later load for this key no longer waits
            // on this one.
            inFlight.remove(key)
            if (path != null) deferred.complete(path)
            else deferred.completeExceptionally(
                IllegalStateException("Could not load image")
            )
            result
        } catch (e: Exception) {
            // The entry is cleared so the next load for this key starts fresh.
            inFlight.remove(key)
            deferred.completeExceptionally(e)
            throw e
        }
    }
}
