package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Size
import android.widget.ImageView
import androidx.core.graphics.drawable.IconCompat
import coil3.asDrawable
import coil3.dispose
import coil3.memory.MemoryCache
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.placeholder
import coil3.request.target
import coil3.request.transformations
import coil3.toBitmap
import coil3.transform.CircleCropTransformation
import com.belbero.model.images.Image
import com.belbero.model.images.modifier.Circled
import com.belbero.model.images.modifier.DrawablePlaceholder
import com.belbero.model.images.modifier.ResPlaceholder
import imageloading.ImageLoaders
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent

/**
 * Loads the app's images (avatars, previews, attachments) through the app's Coil loader: into
 * views, as bitmaps for notifications, or as requests for Compose. The image's key is the memory
 * cache key; its placeholder modifiers give the placeholder, and Circled images are cropped round.
 */
object ImageLoader : KoinComponent {

    private val context: Context get() = getKoin().get()

    val loader: coil3.ImageLoader get() = ImageLoaders.getImageLoader(context)

    @JvmName("loaderOf")
    fun getLoader(): coil3.ImageLoader = loader

    /**
     * A request for [image] with its cache key, placeholder and crop, without a target.
     */
    fun createRequest(image: Image?): ImageRequest = requestBuilder(context, image).build()

    private fun requestBuilder(context: Context, image: Image?): ImageRequest.Builder {
        val builder = ImageRequest.Builder(context).data(image)
        image?.key?.let { builder.memoryCacheKey(it) }
        when {
            image is ResPlaceholder && image.placeholder != 0 -> builder.placeholder(image.placeholder)
            image is DrawablePlaceholder -> builder.placeholder(image.placeholder(context))
        }
        if (image is Circled) {
            builder.transformations(CircleCropTransformation())
        }
        return builder
    }

    /**
     * Shows [image] in [view], keeping its placeholder (an avatar's letters on its colour) where it has no picture to
     * show; [builder] may change the request (listeners, size) before it runs.
     */
    fun display(
        image: Image?,
        view: ImageView,
        builder: (ImageRequest.Builder) -> ImageRequest.Builder = { it },
    ): Disposable {
        val request = builder(requestBuilder(view.context, image).target(view).error { it.placeholder() }).build()
        return getImageLoader(view.context).enqueue(request)
    }

    fun displayDefault(image: Image?, view: ImageView): Disposable = display(image, view)

    fun load(image: Image?, view: ImageView): Disposable = display(image, view)

    /**
     * Cancels the view's running request, so a recycled view is not filled with an old image.
     */
    fun disposeView(view: ImageView) {
        view.dispose()
    }

    /**
     * Whether the memory cache holds [image] under its key. Images without a key never are.
     */
    fun isCached(image: Image?): Boolean {
        val key = image?.key ?: return false
        return loader.memoryCache?.get(MemoryCache.Key(key)) != null
    }

    /**
     * Loads [image] at [sizePx] square and hands the drawable to [onLoaded] once it is ready.
     */
    fun loadDrawable(image: Image?, sizePx: Int, onLoaded: (Drawable) -> Unit): Disposable {
        val request = requestBuilder(context, image)
            .size(sizePx)
            .target(onSuccess = { onLoaded(it.asDrawable(context.resources)) })
            .build()
        return loader.enqueue(request)
    }

    /**
     * The loaded bitmap, or null when loading fails.
     */
    suspend fun fetchBitmap(image: Image?): Bitmap? {
        val result = loader.execute(requestBuilder(context, image).build())
        return (result as? SuccessResult)?.image?.toBitmap()
    }

    /**
     * The image as a notification icon, or null when it fails or takes longer than [timeoutMillis].
     */
    suspend fun fetchIconCompat(image: Image?, timeoutMillis: Long): IconCompat? {
        val bitmap = withTimeoutOrNull(timeoutMillis) { fetchBitmap(image) } ?: return null
        return IconCompat.createWithBitmap(bitmap)
    }

    suspend fun fetchIconCompat(image: Image?, timeoutMillis: Int): IconCompat? =
        fetchIconCompat(image, timeoutMillis.toLong())

    /**
     * Width and height of the image file, read from its header only; null if it is no image.
     */
    suspend fun getImageSize(file: File): Size? = withContext(Dispatchers.IO) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        if (options.outWidth > 0 && options.outHeight > 0) Size(options.outWidth, options.outHeight) else null
    }

    private fun getImageLoader(context: Context): coil3.ImageLoader = ImageLoaders.getImageLoader(context)
}
