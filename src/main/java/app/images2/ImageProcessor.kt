/*
 * Implements FileStore by writing JPEG files next to the source image. uploadFile decodes a
 * preview with maxDimension 100, saves it at quality 80 and returns it with encodeElsaTro's result
 * for the same bitmap. resolveFile and compressSmall share compress and differ only in the
 * dimension they pass. Decoding and encoding move to Dispatchers.Default, while file writes stay
 * on Dispatchers.IO.
 */
package app.images2

import android.graphics.Bitmap
import app.phone.uniqueFile
import app.storage.FileStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import elsatro.encodeElsaTro

class ImageProcessor : FileStore {

    companion object

    private val cache = ImageDecodingHelper()

    override suspend fun uploadFile(file: File): Pair<File?, String?> = withContext(Dispatchers.IO) {

        // A null decode returns Pair(null, null) before any preview file is written.
        val decodedPreview = withContext(Dispatchers.Default) {
            cache.decodeScaled(file, 100)
        } ?: return@withContext Pair(null, null)

        val previewFile = uniqueFile(file.parentFile, "${file.nameWithoutExtension}_preview.jpg")
        FileOutputStream(previewFile).use { outputStream ->
            decodedPreview.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        }

        // Encoding happens before recycle below, because a recycled bitmap can no longer be read.
        val hashedPreview = withContext(Dispatchers.Default) {
            decodedPreview.encodeElsaTro()
        }

        decodedPreview.recycle()

        return@withContext Pair(previewFile, hashedPreview)
    }

    override suspend fun resolveFile(file: File): File? {
        // Here 1920 is the maximum dimension and 80 the JPEG quality; compressSmall passes 1024
        // instead.
        return compress(file = file, dimension = 1920, quality = 80)
    }

    suspend fun compressSmall(file: File): File? {
        return compress(file = file, dimension = 1024, quality = 80)
    }

    private suspend fun compress(
        file: File,
        dimension: Int,
        quality: Int
    ): File? = withContext(Dispatchers.IO) {
        // The original file is handed back unchanged when the check passes
        if (cache.isDecodable(file)) return@withContext file

        val bitmap = withContext(Dispatchers.Default) {
            cache.decodeThumbnail(file, dimension)
        } ?: return@withContext null

        val resolvedFile = uniqueFile(file.parentFile, "${file.nameWithoutExtension}_compressed.jpg")
        FileOutputStream(resolvedFile).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        }

        bitmap.recycle()
        // Null also comes back if the written file does not exist afterwards.
        return@withContext if (resolvedFile.exists()) resolvedFile else null
    }
}
