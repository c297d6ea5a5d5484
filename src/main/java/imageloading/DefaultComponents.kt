/*
 * Registers the Android mappers, keyers, fetchers and decoders on an image loader's component
 * registry, and adapts a request's job into a Disposable. Both decoders share one semaphore sized
 * by bitmapFactoryMaxParallelism, so they draw on a single parallelism limit. The static image
 * decoder is registered only when the platform and options allow it.
 */
package imageloading

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import coil3.ComponentRegistry
import coil3.RealImageLoader
import coil3.bitmapFactoryExifOrientationStrategy
import coil3.bitmapFactoryMaxParallelism
import coil3.decode.BitmapFactoryDecoder
import coil3.decode.ExifOrientationStrategy
import app.imagedecode.StaticImageDecoder
import coil3.fetch.AssetUriFetcher
import coil3.fetch.BitmapFetcher
import coil3.fetch.ContentUriFetcher
import coil3.fetch.DrawableFetcher
import coil3.fetch.ResourceUriFetcher
import coil3.imageDecoderEnabled
import coil3.key.AndroidResourceUriKeyer
import coil3.map.AndroidUriMapper
import coil3.map.ResourceIntMapper
import app.extensions.android.Disposable
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.OneShotDisposable
import coil3.request.lifecycle
import coil3.request.requestManager
import coil3.size.ViewSizeResolver
import coil3.target.ViewTarget
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore

fun ComponentRegistry.Builder.addDefaultComponents(options: RealImageLoader.Options): ComponentRegistry.Builder = apply {
    add(AndroidUriMapper(), Uri::class)
    add(ResourceIntMapper(), Int::class)
    add(AndroidResourceUriKeyer(), ParsedUri::class)
    add(AssetUriFetcher.Factory(), ParsedUri::class)
    add(ContentUriFetcher.Factory(), ParsedUri::class)
    add(ResourceUriFetcher.Factory(), ParsedUri::class)
    add(DrawableFetcher.Factory(), Drawable::class)
    add(BitmapFetcher.Factory(), Bitmap::class)
    val parallelismLock = Semaphore(options.bitmapFactoryMaxParallelism)
    if (supportsHardwareBitmaps(options)) {
        // Registered before BitmapFactoryDecoder, so where it is present it is offered images
        // first.
        add(StaticImageDecoder.Factory(parallelismLock))
    }
    add(BitmapFactoryDecoder.Factory(parallelismLock, options.bitmapFactoryExifOrientationStrategy))
}

private fun supportsHardwareBitmaps(options: RealImageLoader.Options): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            options.imageDecoderEnabled &&
            options.bitmapFactoryExifOrientationStrategy == ExifOrientationStrategy.RESPECT_PERFORMANCE

fun wrapJob(request: ImageRequest, job: Deferred<ImageResult>): Disposable {
    if (request.target is ViewTarget<*>) {
        // A view target takes its disposable from the view's request manager; every other target
        // gets a OneShotDisposable around the job.
        return (request.target as ViewTarget<*>).view.requestManager.getDisposable(job)
    }
    return OneShotDisposable(job)
}

fun hasCustomSource(request: ImageRequest): Boolean =
        request.target is ViewTarget<*> || request.sizeResolver is ViewSizeResolver<*> || request.lifecycle != null
