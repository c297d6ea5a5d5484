package imageloading

import android.content.Context
import app.storage.ImageCache
import coil3.Extras
import coil3.ImageLoader
import imageloading2.AuthInterceptor
import imageloading2.DeferredInterceptor
import imageloading2.FetchLogger
import imageloading2.FileCacheCoilInterceptor
import imageloading2.ImageKeyer
import imageloading2.ImageUriMapper
import imageloading2.ThumbCoilInterceptor
import kotlinx.coroutines.GlobalScope
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf

private val factory: ImageLoaders.ImageLoaderFactory =
    ImageLoaders.ImageLoaderFactory { context -> newDefaultImageLoader(context) }

private val defaultsKey = Extras.Key(Unit)

private fun newDefaultImageLoader(context: Context): ImageLoader {
    val builder = ImageLoader.Builder(context)
    // Every loader from the default factory has defaultsKey set to Unit in its extras.
    builder.extras[defaultsKey] = Unit
    // The app's parts for its Image models: their uri and key, the token for attachments that
    // need it, thumbs, and the file cache that network-fetched images are saved to (the loader
    // lives as long as the process, and so does the cache's scope).
    val koin = GlobalContext.get()
    val cache = koin.get<ImageCache> { parametersOf(GlobalScope) }
    builder.components {
        add(ImageUriMapper())
        add(ImageKeyer())
        add(AuthInterceptor(koin.get()))
        add(ThumbCoilInterceptor(context, cache))
        add(FileCacheCoilInterceptor(cache))
        add(DeferredInterceptor(cache))
    }
    builder.eventListener(FetchLogger(cache))
    return builder.build()
}

fun getDefaultFactory(): ImageLoaders.ImageLoaderFactory = factory
