package files.repository

import android.net.Uri
import attachment.AttachSourceKind
import app.attachment.AttachTask
import attachment.attachTask
import attachment.attachTaskFromUri
import logging.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.FileStorage
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@Suppress("DuplicatedCode")
internal suspend fun FilesLoader.taskForUris(
    uris: List<Uri>,
    preferGZip: Boolean
): List<AttachTask> {
    return withContext(Dispatchers.IO) {
        // One bad URI never fails the batch: each URI maps to exactly one task, with a URI-only
        // task as the fallback.
        uris.map { uri ->
            val rawKey = generateRawKeyTask()
            runCatching {
                val localFile = FileStorage.createFileForUri(uri)
                    .getOrThrow()

                // A throwing resolver is treated like a null stream, so the raw path is tried
                // next; with neither, the copy fails.
                val inputStream = try {
                    context.contentResolver.openInputStream(uri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.d(e)
                    null
                } ?: uri.path?.let { path -> FileInputStream(File(path)) }
                ?: throw IllegalArgumentException("Input stream is null")

                inputStream.use { input -> FileOutputStream(localFile).use { out -> input.copyTo(out) } }

                if (!localFile.exists()) {
                    throw IllegalStateException("File was not created during copying")
                }

                val mimeType = bh.g_2.q(localFile)

                val sourceType = AttachSourceKind.from(mimeType)

                val processingTask = createProcessingTask(sourceType, preferGZip)

                val attachTask = attachTask(rawKey, localFile, sourceType, processingTask)

                // Runs only after the copy succeeded and the file exists, so cache and database
                // never point at a missing file.
                attachCacheAndInsertToDb(
                    attachKey = attachTask.name2,
                    displayName = rawKey,
                    file = localFile,
                    sourceType = attachTask.fileInfo.sourceType,
                    processingTask = processingTask
                )

                attachTask
            }.onSuccess { task ->
                attachesTasksCache.put(task.name2, task)
            }.getOrElse {
                if (appLogger.config.isLoggable(LogLevel.ERROR, appLogger.tag)) appLogger.writer.log(LogLevel.ERROR, appLogger.tag, "File copy failed: $uri", it)
                // The fallback keeps the same raw key but is never put in the tasks cache.
                attachTaskFromUri(rawKey, uri)
            }
        }
    }
}
