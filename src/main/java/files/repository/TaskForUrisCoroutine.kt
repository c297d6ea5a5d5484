/*
 * Copies each URI's content into a local file on the IO dispatcher, wraps it in an attach task,
 * and records it in the cache and database. Each URI is handled on its own. Any failure is logged
 * and replaced by a fallback task built from the URI, so the result has one task per URI in input
 * order.
 */
package files.repository

import android.net.Uri
import app.attachment.FileCategory
import app.attachment.AttachTask
import app.attachment.attachTaskFromUri
import logging.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.FileStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@Suppress("DuplicatedCode")
internal suspend fun FilesLoader.taskForUris(
    uris: List<Uri>,
    preferGZip: Boolean
): List<AttachTask> {
    return withContext(Dispatchers.IO) {
        uris.map { uri ->
            val rawKey = generateRawKeyTask()
            runCatching {
                val localFile = FileStorage.createFileForUri(uri)
                    .getOrThrow()

                // If the resolver throws or returns null, the URI path is opened as a plain file;
                // if there is no path, the exception sends this URI to the fallback.
                val inputStream = try {
                    context.contentResolver.openInputStream(uri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: uri.path?.let { path -> FileInputStream(File(path)) }
                ?: throw IllegalArgumentException("Input stream is null")

                // use closes both streams even when the copy throws.
                inputStream.use { input -> FileOutputStream(localFile).use { out -> input.copyTo(out) } }

                if (!localFile.exists()) {
                    throw IllegalStateException("File was not created during copying")
                }

                val sourceType = FileCategory.findByExtension(localFile.extension)

                val processingTask = createProcessingTask(sourceType, preferGZip)

                val attachTask = AttachTask(rawKey, localFile, sourceType, processingTask)

                attachCacheAndInsertToDb(
                    attachKey = attachTask.key,
                    displayName = rawKey,
                    file = localFile,
                    sourceType = attachTask.data.value.type,
                    processingTask = processingTask
                )

                attachTask
            }.onSuccess { task ->
                attachesTasksCache.put(task.key, task)
            }.getOrElse {
                appLogger.log(LogLevel.ERROR, "File copy failed: $uri", it)
                attachTaskFromUri(rawKey, uri)
            }
        }
    }
}
