package imageloading

import android.content.Context
import coil3.Extras
import coil3.ImageLoader

private val factory: ImageLoaders.ImageLoaderFactory =
    ImageLoaders.ImageLoaderFactory { context -> newDefaultImageLoader(context) }

private val defaultsKey = Extras.Key(Unit)

private fun newDefaultImageLoader(context: Context): ImageLoader {
    val builder = ImageLoader.Builder(context)
    // Every loader from the default factory has defaultsKey set to Unit in its extras.
    builder.extras[defaultsKey] = Unit
    return builder.build()
}

fun getDefaultFactory(): ImageLoaders.ImageLoaderFactory = factory
