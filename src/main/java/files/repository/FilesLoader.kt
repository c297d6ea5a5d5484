package files.repository

import app.attachment.AttachTask
import app.attachment.FileCategory
import app.attachment.ProcessingOptions
import app.attachment.attachTask
import app.attachment.attachTaskUploaded
import app.attachment.toAttach
import bh.g_2
import rf.b_2
import Zf.asInput
import java.io.File
import java.util.concurrent.CancellationException

internal class FilesLoader(
    private val logger: NetworkLogger,
    private val attachStore: AttachStore,
    private val taskCache: TaskCache,
    private val attachClient: AttachClient,
    private val http: HttpClient,
    private val uploadQueue: UploadQueue,
) {

    /**
     * Returns cached tasks first, then tasks built from stored documents in key order. Keys that
     * yield no task are left out.
     */
    suspend fun tasksForKeys(keys: List<String>): List<AttachTask> =
        TasksForKeysCoroutine(keys, this).invoke()

    private class TasksForKeysCoroutine(
        private val keys: List<String>, private val loader: FilesLoader
    ) {

        suspend operator fun invoke(): List<AttachTask> {
            // An empty key list returns at once, without touching the cache or the store.
            if (keys.isEmpty()) return emptyList()

            val cached = loader.taskCache.byKeys(keys)
            val notCached = keys.minus(cached.keys)
            val documents = loader.attachStore.getDocuments(notCached)
            val nonCached: MutableList<AttachTask> = mutableListOf()
            notCached.forEach { key ->
                val document = documents.firstOrNull { it.key == key } ?: return@forEach
                val file = File(document.uri)
                val rawKey = document.rawKey
                // A missing file only drops its stored row by absolute path. A task for this key
                // is still built.
                if (!file.exists()) {
                    loader.logger.debug({ "Removed not existing file in db: ${file.name}" })
                    loader.attachStore.removeDocuments(listOf(file.absolutePath))
                }
                val processingSaved = loader.attachStore.getProcessingByKey(key)
                // Send-as-file flag and preview URI keep their defaults
                val processingOptions = processingSaved?.let {
                    ProcessingOptions(
                        requiresCompression = it.requiresCompression,
                        requiresPreview = it.requiresThumbnail,
                        requiresHash = it.requiresElsatro,
                        compressed = it.compressed,
                        previewKey = it.thumbKey,
                        hash = it.elsatro
                    )
                }
                val resolveAttachType = FileCategory.resolveAttachType(g_2.q(file))

                // A raw key marks a file not yet uploaded; without one the task is built as
                // already uploaded. A null task drops the key.
                val task = if (rawKey != null) {
                    attachTask(rawKey, file, resolveAttachType, processingOptions)
                } else {
                    attachTaskUploaded(key, file, processingOptions)
                } ?: return@forEach
                nonCached.add(task)
            }

            return cached.values + nonCached
        }

    }

    /**
     * Preview and hash are produced before the document is stored and the flags are reset. The
     * staged state then records the new preview key and path and keeps the current elsatro.
     */
    private suspend fun previewHashTask(task: AttachTask) {
        task.requestPreviewHash()
        task.attachPreviewIfNeeded(this@FilesLoader)
        task.attachHashIfNeeded(this@FilesLoader)

        if (task.cache is ImageCache) {
            task.cache.attachFile?.let { attachStore.putImageDocument(it) }
        } else if (task.cache is VideoCache) {
            task.cache.attachFile?.let { attachStore.putVideoDocument(it) }
        }

        task.resetPreview()
        task.resetHash()

        val uploadInfo = task.state.value.copy(
            previewKey = task.previewKey,
            uri = task.file?.absolutePath,
            elsatro = task.state.value.elsatro
        )
        task.state.value = uploadInfo
        attachStore.putStagedState(uploadInfo)
    }

    private suspend fun compressTask(task: AttachTask) {
        // A failed or null compression returns before the flag is cleared, so requiresCompression
        // stays set.
        val result = task.compress().getOrNull() ?: return
        when (result) {
            is CompressedStreamResult -> {
                val compressedFile = File(result.uri)
                // Skips writing a second row for a path that is already stored.
                val existed = attachStore.getDocument(compressedFile.absolutePath)
                if (existed == null) attachStore.putDocument(compressedFile)
            }

            is CompressedBytesResult -> {
            }
        }
        task.resetCompressed()
        task.uploadInfo = task.uploadInfo?.copy(
            requiresCompression = false
        )
        attachStore.putStagedState(task.state.value)
    }

    private class UploadCoroutine(private val task: AttachTask, private val loader: FilesLoader) {

        suspend operator fun invoke() {
            if (task.state.value.hasAttach()) {
                loader.logger.debug { "Already uploaded, skipping: ${task.data.name}" }
                return
            }
            // Errors from preview, compression and upload all end up here. Compression runs only
            // after preview and hash.
            val attach = runCatching {
                task.uploadInfo?.let { uploadInfo ->
                    if (uploadInfo.requiresPreview || uploadInfo.requiresHash) {
                        loader.previewHashTask(task)
                    }
                }
                task.uploadInfo?.let { uploadInfo ->
                    if (uploadInfo.requiresCompression) {
                        loader.compressTask(task)
                    }
                }
                // Because runCatching is inline, these returns leave invoke itself. No failure is
                // reported and attach stays unset.
                val file = task.file ?: run {
                    loader.logger.debug({ "File not available: ${task.data.name}" })
                    return
                }
                val rawKey = task.state.value.rawKey ?: run {
                    loader.logger.debug({ "Raw key not available: ${task.data.name}" })
                    return
                }
                loader.uploadTask(rawKey, file) { progress ->
                    task.updateDownloadProgress(progress)
                }
                // The key is marked uploaded only after the send has returned.
                loader.attachStore.setUploaded(task.key)
                task.toAttach()
            }
            attach.exceptionOrNull()?.let { throwable ->
                if (throwable !is CancellationException) {
                    task.resetProgress()
                    loader.uploadQueue.fail(throwable)
                    loader.logger.error(throwable, { "File upload failure: \n${task.data.name}" })
                }
            }
            attach.getOrNull()?.let { a ->
                task.attach = a
            }
        }

    }

    suspend fun upload(task: AttachTask) {
        UploadCoroutine(task, this).invoke()
    }

    private class UploadProgressListener(
        private val file: File,
        private val listener: (Float) -> Unit,
    ) : b_2 {
        // Falls back to the file size when the total length is unknown
        override suspend fun a(originalLength: Long, copiedLength: Long?) {
            // With no copied length, 512 for a 2048-byte file gives 0.25. A zero divisor gives NaN
            // or Infinity, not an exception.
            listener(originalLength.toFloat() / (copiedLength ?: file.length()).toFloat())
        }
    }

    private suspend fun uploadTask(
        id: String, file: File, onProgress: (progress: Float) -> Unit
    ): String {
        // The input stream is opened when this call's arguments are evaluated, before send runs.
        return attachClient.send(
            http, id = id, asInput = file.inputStream()::asInput,
            fileName = file.name, fileSize = file.length(),
            onProgress = UploadProgressListener(file, onProgress)
        )
    }

}
