package app.imagedecode

import coil3.decode.ImageSource as CacheEntry

/**
 * Holds an asset path; createImageSource opens it through the context's AssetManager.
 */
class FilePathData(
    val filePath: String,
) : CacheEntry.Metadata()
