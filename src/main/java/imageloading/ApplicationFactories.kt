/*
 * Uses the application context as the loader factory when it implements one; otherwise returns
 * null.
 */
package imageloading

import android.content.Context

fun Context.findFactory(): ImageLoaders.ImageLoaderFactory? {
    val appContext = applicationContext
    return when (appContext) {
        is ImageLoaders.ImageLoaderFactory -> appContext
        else -> null
    }
}
