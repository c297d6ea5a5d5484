/*
 * Holds one process-wide ImageLoader, created lazily from a factory and published with
 * compare-and-set.
 */
package imageloading

import android.content.Context
import coil3.ImageLoader
import java.util.concurrent.atomic.AtomicReference

object ImageLoaders {
    /**
     * Holds null, a factory or the built loader.
     */
    private val loaderRef = AtomicReference<Any?>(null)

    @JvmStatic
    fun getImageLoader(context: Context): ImageLoader {
        return loaderRef.get() as? ImageLoader ?: resolveImageLoader(context)
    }

    private fun resolveImageLoader(context: Context): ImageLoader {
        var imageLoader: ImageLoader? = null
        while (true) {
            val current = loaderRef.get()
            if (current is ImageLoader) return current
            // Built at most once per call, even when the retry loop runs again.
            if (imageLoader == null) {
                imageLoader = if (current is ImageLoaderFactory) {
                    current.createImageLoader(context)
                } else {
                    (context.findFactory() ?: getDefaultFactory()).createImageLoader(context)
                }
            }
            // If another thread changed the reference first, the loop re-reads it. A loader stored
            // by that thread is returned, and ours is not used.
            if (loaderRef.compareAndSet(current, imageLoader)) return imageLoader
        }
    }

    fun interface ImageLoaderFactory {
        fun createImageLoader(context: Context): ImageLoader
    }
}
