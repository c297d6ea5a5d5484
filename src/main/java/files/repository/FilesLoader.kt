package files.repository

import android.content.Context
import android.net.Uri
import app.attachment.AttachTask
import app.attachment.FileCategory
import app.attachment.ProcessingOptions
import app.attachment.toAttach
import app.attachment.AttachTaskUploaded
import app.cache2.StringKeyCache
import app.images2.ImageProcessor
import app.storage.FileStore
import app.video.VideoProcessor
import com.belbero.model.attachment.Attach
import datapoint.NetworkConnectivity
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.streams.asInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import logging.LogLevel
import logging.lazyLogger
import app.files.getMimeFromExtension
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import storage.FileStorage
import storage.FilesDatabase
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Creates the attach tasks of picked files, stored files and server attaches, and runs their
 * upload: preview and hash, compression, then the upload of the file under its raw key.
 */
class FilesLoader : KoinComponent {

    internal val context: Context by inject()

    /**
     * Presigned uploads go to the storage's own URL, without the app's headers.
     */
    private val defaultClient = HttpClient(OkHttp) {
        expectSuccess = true
    }

    private val uploadClient: HttpClient by inject()

    internal val attachStore: FilesDatabase by inject()

    private val uploadQueue: NetworkConnectivity by inject()

    internal val appLogger: Logger by lazyLogger("FilesLoader")

    private val processors: Map<FileCategory, FileStore> by lazy {
        mapOf(
            FileCategory.Image to get<ImageProcessor>(),
            FileCategory.Video to VideoProcessor(context),
        )
    }

    internal val attachesTasksCache: StringKeyCache<AttachTask> by inject(named(AttachTask::class.qualifiedName ?: ""))

    /**
     * SupervisorJob keeps one failing attach job from cancelling the others on this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The running attach job of each task, by the task's key when it started. */
    private val jobs = ConcurrentHashMap<AttachTask, Job>()

    /**
     * The presigned upload form the server gives for one upload: the form fields, the object key
     * template (`key`) and the URL the form goes to (`direct_url`).
     */
    private suspend fun generate(): Map<String, String> = uploadClient.post("uploads").body()

    internal suspend fun generateRawKeyTask(): String {
        val response = generate()

        // The key template carries a placeholder that gets a fresh UUID
        return response.getValue("key").replace(
            "replace-uuid",
            UUID.randomUUID().toString()
        )
    }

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

            val cached = loader.attachesTasksCache.get(keys)
            val notCached = keys.minus(cached.keys)
            val documents = loader.attachStore.getByKeys(notCached)
            val nonCached: MutableList<AttachTask> = mutableListOf()
            notCached.forEach { key ->
                val document = documents.firstOrNull { it.key == key } ?: return@forEach
                val file = File(document.uri)
                val rawKey = document.rawKey
                // A missing file drops its stored row by absolute path, and no task is built for
                // this key.
                if (!file.exists()) {
                    loader.appLogger.debug("Removed not existing file in db: ${file.name}")
                    loader.attachStore.removeDocuments(listOf(file.absolutePath))
                    return@forEach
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
                val resolveAttachType = FileCategory.findByExtension(file.extension)

                // A raw key marks a file not yet uploaded; without one the task is built as
                // already uploaded.
                val task = if (rawKey != null) {
                    AttachTask(rawKey, file, resolveAttachType, processingOptions)
                } else {
                    AttachTaskUploaded(key, file, processingOptions)
                }
                loader.attachesTasksCache.put(task.key, task)
                nonCached.add(task)
            }

            return cached.values + nonCached
        }

    }

    /**
     * Preview and hash are produced from the original file before compression may replace it.
     * Types with no processor, and tasks with no file, leave the preview and processing untouched.
     */
    private suspend fun previewHash(attachTask: AttachTask) {
        val processing = attachTask.getUploadInfo() ?: return
        if (!processing.requiresPreview && !processing.requiresHash) return
        val processor = processors[attachTask.data.value.type] ?: return
        val sourceFile = attachTask.getFile() ?: return

        val (previewFile, hash) = processor.uploadFile(sourceFile)

        // No preview file: any preview is discarded, but the hash is still stored.
        if (previewFile == null) {
            attachTask.updateUploadKey(null, null, hash)
            attachTask.getUploadInfo()?.let { attachStore.updateProcessing(attachTask.key, it) }
            return
        }

        val rawKey = generateRawKeyTask()
        upload(rawKey, previewFile)

        // The stored key is the raw key with its filename placeholder filled in
        val previewKey = rawKey.replace("\${filename}", AttachTask.encode(previewFile.name))

        attachTask.updateUploadKey(previewKey, previewFile.absolutePath, hash)

        attachTask.getUploadInfo()?.let { attachStore.updateProcessing(attachTask.key, it) }
    }

    private suspend fun compress(attachTask: AttachTask) {
        val processing = attachTask.getUploadInfo() ?: return
        if (!processing.requiresCompression) return
        val processor = processors[attachTask.data.value.type] ?: return
        val fileFrom = attachTask.getFile() ?: return
        val fileTo = processor.resolveFile(fileFrom)

        // The key is read before and after the change because replacing the file changes it; the
        // cache and database entries are moved from the old key to the new one.
        val prevKey = attachTask.key
        attachTask.onCompressed(fileTo)
        val newKey = attachTask.key

        if (fileTo != null) {
            attachesTasksCache.remove(prevKey)
            attachesTasksCache.put(newKey, attachTask)

            attachStore.updateFile(prevKey, newKey, fileTo)

            // The original is deleted only when the processor returned a different file, so a file
            // that is still in use is never removed.
            if (fileFrom != fileTo) {
                fileFrom.delete()
            }
        }

        attachTask.getUploadInfo()?.let { attachStore.updateProcessing(attachTask.key, it) }
    }

    private suspend fun upload(rawKey: String, file: File, onProgress: (Float) -> Unit = {}) {
        val preset = generate()
        val uploadUrl = preset.getValue("direct_url")

        val detectedMimeType = getMimeFromExtension(file.extension) ?: "*/*"

        val filenameHeader = AttachTask.encode(file.name)

        // Presigned form fields without the url entries, plus the object key
        val formFields = preset.filterNot { it.key.startsWith("url") || it.key == "direct_url" } + ("key" to rawKey)

        uploadQueue.awaitNetwork {
            appLogger.debug("Awaiting network for upload of $filenameHeader")
        }

        // Progress is reset to 0 before any bytes are sent.
        onProgress(0.0f)

        defaultClient.submitFormWithBinaryData(
            url = uploadUrl,
            formData = formData {
                for ((key, value) in formFields) {
                    append(key, value)
                }
                append(
                    "file",
                    InputProvider(file.length()) { FileInputStream(file).asInput() },
                    Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=$filenameHeader")
                        append(HttpHeaders.ContentType, ContentType.parse(detectedMimeType).toString())
                    }
                )
            }
        ) {
            // Progress is a fraction of the file size. For example, 512 of 2048 bytes gives
            // 0.25, and an empty file gives NaN.
            onUpload { bytesSentTotal, _ ->
                onProgress(bytesSentTotal.toFloat() / file.length())
            }
        }
    }

    /**
     * Uploads the task's file under its raw key, then marks the key uploaded and gives the task its
     * attach. Failures (not cancellation) move the task to its error state.
     */
    private suspend fun uploadTask(task: AttachTask) {
        if (task.state.value.hasAttach) {
            appLogger.debug("Already uploaded, skipping: ${task.data.value.name}")
            return
        }
        val attach = runCatching {
            previewHash(task)
            compress(task)
            val file = task.getFile() ?: run {
                appLogger.debug("File not available: ${task.data.value.name}")
                return
            }
            val rawKey = task.state.value.rawKey ?: run {
                appLogger.debug("Raw key not available: ${task.data.value.name}")
                return
            }
            upload(rawKey, file, task::updateDownloadProgress)
            // The key is marked uploaded only after the send has returned.
            attachStore.setUploaded(task.key)
            task.toAttach()
        }
        attach.exceptionOrNull()?.let { throwable ->
            if (throwable !is CancellationException) {
                task.resetProgress()
                appLogger.error(throwable, "File upload failure: \n${task.data.value.name}")
            }
        }
        attach.getOrNull()?.let { task.setAttach(it) }
    }

    /**
     * Downloads a received attach's file (a task with its attach but no file) into the attachment
     * folders, with its progress on the task; the stored file then backs the task. A presigned URL
     * is fetched as it is, any other with the user's auth.
     */
    private suspend fun downloadTask(task: AttachTask) {
        val attach = task.attach ?: return
        if (task.state.value.hasFile) return
        runCatching {
            task.updateProgress(0f)
            val client = if (attach.usePresignedUrl) defaultClient else uploadClient
            val bytes: ByteArray = client.get(attach.url) {
                onDownload { received, length -> task.updateProgress(received.toFloat() / (length ?: attach.size)) }
            }.body()
            // Named as the attach (the name the share, open and save sheets show).
            val extension = attach.extension.ifEmpty { null }
            val file = FileStorage.createFile(attach.key, extension, extension?.let { attach.name.removeSuffix(".$it") }).getOrThrow()
            file.writeBytes(bytes)
            attachStore.insert(task.key, null, task.data.value.type, file, null)
            task.onFileChanged(file)
        }.exceptionOrNull()?.let { throwable ->
            if (throwable !is CancellationException) {
                task.resetProgress()
                appLogger.error(throwable, "File download failure: \n${attach.name}")
            }
        }
    }

    internal fun createProcessingTask(fileType: FileCategory?, sendAsFile: Boolean): ProcessingOptions {
        val isMedia = fileType == FileCategory.Image || fileType == FileCategory.Video

        // Compression applies only to media not sent as a file. For example, an image with
        // sendAsFile false gives (false, true, true, true), and a null type gives (sendAsFile,
        // false, false, false).
        val compression = isMedia && !sendAsFile

        return ProcessingOptions(
            sendAsFile = sendAsFile,
            requiresCompression = compression,
            requiresPreview = isMedia,
            requiresHash = isMedia
        )
    }

    internal suspend fun attachCacheAndInsertToDb(
        attachKey: String,
        displayName: String,
        file: File,
        sourceType: FileCategory,
        processingTask: ProcessingOptions?,
    ) {
        attachStore.insert(attachKey, displayName, sourceType, file, processingTask)
    }

    suspend fun createTasksFromUris(uris: List<Uri>, sendAsFile: Boolean): List<AttachTask> = withContext(
        Dispatchers.IO + EmptyCoroutineContext
    ) {
        taskForUris(uris, sendAsFile).onEach { task -> recoverAttach(task) }
    }

    suspend fun createTasksFromAttaches(attaches: List<Attach>): List<AttachTask> = tasksForAttaches(attaches)

    suspend fun createTasksFromKeys(keys: List<String>): List<AttachTask> = tasksForKeys(keys)

    private fun launchForKey(attachTask: AttachTask, block: suspend () -> Unit) {
        // A task whose job still runs is not started twice.
        if (jobs[attachTask]?.isActive == true) return
        val job = scope.launch { block() }
        jobs[attachTask] = job
        job.invokeOnCompletion { jobs.remove(attachTask, job) }
    }

    fun recoverAttach(attachTask: AttachTask) {
        appLogger.debug("Recovered: ${attachTask.data.value.name} to ${attachTask.state.value}")

        // Order matters: previewHash reads the original file before compress may swap it and
        // delete the original, and the upload then uses the key and file as compress left them.
        // A received attach (attach, no file) gets its file downloaded.
        launchForKey(attachTask) { if (attachTask.state.value.hasAttach) downloadTask(attachTask) else uploadTask(attachTask) }
    }

    fun clearCache() {
        attachesTasksCache.clear()
    }

    fun restartAttach(attachTask: AttachTask) {
        // A failed task first goes back to waiting for its upload, when its file is still there.
        attachTask.tryCancel()
        launchForKey(attachTask) { uploadTask(attachTask) }
    }

    fun cancelAttach(attachTask: AttachTask) {
        appLogger.debug("Cancelling attach ${attachTask.data.value.name}")

        jobs.remove(attachTask)?.cancel()

        // Cache removal and task cancellation run in a new coroutine on scope, after the keyed job
        // has been cancelled.
        scope.launch {
            attachesTasksCache.remove(attachTask.key)
            attachTask.resetProgress()
        }
    }
}
