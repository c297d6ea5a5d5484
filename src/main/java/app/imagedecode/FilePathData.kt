/*
 * Image source metadata holding a path that createImageSource opens from the app's assets.
 */
package app.imagedecode

import coil3.decode.ImageSource

class FilePathData(
    val filePath: String,
) : ImageSource.Metadata()
