package app.imagedecode

/**
 * Holds an asset path; createImageSource opens it through the context's AssetManager.
 */
class FilePathData(
    val filePath: String,
) : CacheEntry.Metadata()
