/*
 * Stores images as local files and serves their cached paths, recording each saved file in the
 * files database under its key. Both `put` (a decoded bitmap re-encoded as JPEG) and `store` (raw
 * source bytes copied as they are) create a file through `FileStorage`, check that it exists, log
 * any failure, and on success hand the file to `cacheFile`. `cacheFile` first notifies the
 * in-memory `AttachTask` for the key and then writes the database record in a coroutine. `lookup`
 * reads that record back and drops it if its file has gone.
 */
package files.repository

import android.graphics.Bitmap
import android.net.Uri
import app.attachment.AttachTask
import app.attachment.FileCategory
import app.cache2.StringKeyCache
import com.belbero.model.images.Image
import app.database2.AttachRecord
import app.phone.fileExtension
import app.phone.getFileExtension
import app.storage.ImageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import java.io.File
import java.io.FileOutputStream
import okio.Source
import okio.buffer
import okio.sink
import storage.FileStorage
import storage.FilesDatabase

class ImagesCacheImpl(
    private val database: FilesDatabase,
    private val cache: StringKeyCache<AttachTask>,
    private val coroutineScope: CoroutineScope
) : ImageCache {

    override fun put(uri: String, key: String, bitmap: Bitmap) {
        val result: Result<File> = FileStorage.createFile(key, "jpg")
            .mapCatching { file ->
                FileOutputStream(file).use {
                    // Every bitmap is written as JPEG at quality 80, whatever its source format,
                    // matching the "jpg" extension given to `createFile`.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }

                // A throw inside `mapCatching` becomes a failed `Result`, so a missing file goes
                // down the same logging path as an I/O error.
                check(file.exists()) { "File was not saved to local storage" }

                file
            }

        result.exceptionOrNull()?.let {
            Logger.e(it, "Error saving [bitmap] image $uri")
        }

        // Only a successful write is cached, so a failed save leaves no database record behind.
        if (result.isSuccess) {
            cacheFile(key, result.getOrThrow())
        }
    }

    /**
     * Returns the cached file path stored for [key]. A record whose file
     * no longer exists on disk is removed and null is returned.
     */
    override suspend fun lookup(key: String): String? {
        val uri: String = database.getUriByKey(key) ?: return null

        if (File(uri).exists()) {
            return uri
        }

        database.removeDocuments(listOf(uri))
        return null
    }

    private fun cacheFile(key: String, file: File) {
        // The live task for the key, if any, is told first; the database insert runs later on
        // `coroutineScope`, so a `lookup` right after a save may not find the record yet.
        cache.get(key)?.onFileChanged(file)

        coroutineScope.launch {
            database.insert(
                key = key,
                rawKey = null,
                type = FileCategory.Image,
                file = file,
                processing = null
            )
        }
    }

    /**
     * Saves the source bytes of the image to local storage and caches the file.
     */
    override fun store(image: Image, origin: Source) {
        // Without a key or a uri nothing can be recorded, so the source is closed and discarded;
        // the Elvis returns the `Unit` from `close()`.
        val key: String = image.key ?: return origin.close()
        val uri: Uri = image.uri ?: return origin.close()

        // attach document exists, don't save to local storage
        database.getOrCreateFile(key = key, uri = uri.toString())?.let { attach ->
            val file = File(attach.uri)
            // The existing record wins: it is logged as a duplicate, the incoming bytes are never
            // read, and nothing is written or cached.
            reportDuplicateAttach(key, uri.toString(), file, attach)
            origin.close()
            return
        }

        val result: Result<File> = FileStorage.createFile(
            key = key, extension = resolveFileName(image)
        ).mapCatching { file ->
            file.sink().buffer().use { sink ->
                origin.buffer().use { source ->
                    sink.writeAll(source)
                }
            }

            check(file.exists()) { "File was not saved to local storage" }
            file
        }

        result.exceptionOrNull()?.let {
            // On success the `use` blocks have already closed the source, but if `createFile`
            // failed the source was never opened by them and must be closed here.
            origin.close()
            Logger.e(it, "Error saving [source] image $uri")
        }

        if (result.isSuccess) {
            cacheFile(key, result.getOrThrow())
        }
    }

    /**
     * The uri's extension comes first; a key's extension counts only if it is a known image type.
     * With no extension on the uri, key "a.png" gives "png", while "a.txt" gives null.
     */
    private fun resolveFileName(image: Image): String? {
        image.uri?.getFileExtension()?.let { ext ->
            return ext
        }

        image.key?.let(::fileExtension)?.let { ext ->
            if (FileCategory.Image.extensions.contains(ext)) {
                return ext
            }
        }

        return null
    }

    /**
     * The log shows whether the existing file is on disk, along with its size, its path and the
     * whole record, so a stale entry can be told from a live one.
     */
    private fun reportDuplicateAttach(key: String, uri: String, existingFile: File, attach: AttachRecord) {
        // Logged instead of thrown so the app keeps running.
        val exception = IllegalStateException()

        Logger.e(exception,
            """
                Duplicate DbAttach found!
                Key: $key
                Uri: $uri
                File on disk:  ${existingFile.exists()} ${existingFile.length()} ${existingFile.absolutePath}
                Attach: $attach
            """.trimIndent()
        )
    }
}
