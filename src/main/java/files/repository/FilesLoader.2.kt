package files.repository

import android.content.Context
import android.net.Uri
import app.store.S3Store
import app.cache2.StringKeyCache
import com.belbero.model.attachment.Attach
import app.images2.ImageProcessor
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.streams.asInput
import jobs.CoroutineTag
import jobs.cancelForKey
import jobs.launchForKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogFilter
import logging.LogLevel
import logging.lazyLogger
import mime.mimeTypeForExtension
import model.AttachTask
import model.FileType
import model.Processing
import datapoint.NetworkConnectivity
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import app.storage.FileStore
import requests.setMultiPartFormDataContentBody
import storage.FilesDatabase
import app.video.VideoProcessor
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext

class FilesLoader : KoinComponent {

    private val context: Context by inject()

    private val defaultClient = HttpClient(tf.a_2) {
        m(true)
    }

    private val uploadClient: HttpClient by inject()

    private val attachStore: FilesDatabase by inject()

    private val apiService: S3Store by inject()

    private val uploadQueue: NetworkConnectivity by inject()

    private val logger: LogFilter by lazyLogger("FilesLoader")

    private val processors: Map<FileType, FileStore> = mapOf(
        FileType.ImageType to get<ImageProcessor>(),
        FileType.VideoType to VideoProcessor(context)
    )

    private val taskCache: StringKeyCache<AttachTask> by inject(named(AttachTask::class.simpleName ?: ""))

    /**
     * SupervisorJob keeps one failing attach job from cancelling the others on this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineTag())

    private suspend fun generateRawKey(): String {
        val response = apiService.generate()

        // The key template carries a placeholder that gets a fresh UUID
        return response.getValue("key").replace(
            "replace-uuid",
            UUID.randomUUID().toString()
        )
    }

    /**
     * Internal attaches use the injected uploadClient; all others use defaultClient.
     */
    private fun selectClient(attachTask: AttachTask): HttpClient {
        if (attachTask.info.isInternal) {
            return uploadClient
        } else {
            return defaultClient
        }
    }

    private suspend fun previewHash(attachTask: AttachTask) {
        val fileType = attachTask.info.type
        // Types with no processor, and tasks with no file, leave the preview and processing
        // untouched.
        val processor = processors[fileType] ?: return
        val sourceFile = attachTask.file ?: return

        val (previewFile, hash) = processor.uploadFile(sourceFile)

        // No preview file, or uploadPreview not requested: any preview is discarded, but the hash
        // is still stored and processing is persisted.
        if (previewFile == null || attachTask.processing?.uploadPreview != true) {
            previewFile?.delete()
            attachTask.setPreview(null, null, hash)

            attachTask.state.value.processing?.let {
                attachStore.updateProcessing(attachTask.key, it)
            }
            return
        }

        val rawKey = generateRawKey()
        upload(rawKey, previewFile)

        // The stored key is the raw key with its filename placeholder filled in
        val previewKey = rawKey.replace("\${filename}", AttachTask.encodeFileName(previewFile.name))

        attachTask.setPreview(previewKey, previewFile.absolutePath, hash)

        attachTask.state.value.processing?.let {
            attachStore.updateProcessing(attachTask.key, it)
        }

        saveFile(previewKey, null, previewFile, FileType.ImageType, null)
    }

    private suspend fun compress(attachTask: AttachTask) {
        val fileType = attachTask.info.type
        val processor = processors[fileType] ?: return
        val fileFrom = attachTask.file ?: return
        val fileTo = processor.resolveFile(fileFrom)

        if (fileTo != null) {
            // The key is read before and after updateFile because replacing the file can change
            // it; the cache and database entries are moved from the old key to the new one.
            val prevKey = attachTask.key
            attachTask.updateFile(fileTo)
            val newKey = attachTask.key

            println("Changing key from $prevKey to $newKey")

            taskCache.remove(prevKey)
            taskCache.put(newKey, attachTask)

            attachStore.updateFile(prevKey, newKey, fileTo)

            // The original is deleted only when the processor returned a different file, so a file
            // that is still in use is never removed.
            if (fileFrom != fileTo) {
                fileFrom.delete()
            }
        } else {
            attachTask.updateFile(null)
        }

        attachTask.state.value.processing?.let {
            attachStore.updateProcessing(attachTask.key, it)
        }
    }

    private suspend fun saveFile(key: String, rawKey: String?, file: File, type: FileType, processing: Processing?) {
        attachStore.insertFile(key, rawKey, type, file, processing)
    }

    private suspend fun savePlainFile(key: String, file: File, type: FileType) {
        attachStore.insertFile(key, null, type, file, null)
    }

    private suspend fun upload(rawKey: String, file: File, onProgress: (Float) -> Unit = {}) {
        val preset = apiService.generate()
        val uploadUrl = preset.getValue("direct_url")

        val detectedMimeType = ContentType.parse(mimeTypeForExtension(file.extension) ?: "*/*")

        val filenameHeader = AttachTask.encodeFileName(file.name)

        // Presigned form fields without the url entries, plus the object key
        val formData = preset.filterNot { it.key.startsWith("url") } + ("key" to rawKey)

        uploadQueue.awaitConnection {
            val log = logger
            val level = LogLevel.DEBUG
            if (log.config.isLoggable(level, log.tag)) {
                log.writer.log(level, log.tag, "Awaiting network for upload of $filenameHeader")
            }

            // Progress is reset to 0 before any bytes are sent.
            onProgress(0.0f)

            val networkLog = logger
            if (networkLog.config.isLoggable(level, networkLog.tag)) {
                networkLog.writer.log(level, networkLog.tag, "Network available, Starting upload of $filenameHeader")
            }
        }

        HttpStatement(
            HttpRequestBuilder().apply {
                url(uploadUrl)
                // Progress is a fraction of the file size. For example, 512 of 2048 bytes gives
                // 0.25, and an empty file gives NaN.
                onUpload { bytesSentTotal, _ ->
                    onProgress(bytesSentTotal.toFloat() / file.length())
                }
                setMultiPartFormDataContentBody {
                    for ((key, value) in formData) {
                        append(key, value)
                    }
                    append(
                        "file",
                        InputProvider(file.length(), FileInputStream(file)::asInput),
                        this@apply.headers {
                            append(HttpHeaders.ContentDisposition, "filename=$filenameHeader")
                            append(HttpHeaders.ContentType, detectedMimeType.toString())
                        }.build()
                    )
                }
                method = HttpMethod.Post
            },
            defaultClient
        ).execute()
    }

    suspend fun createTasksFromUris(uris: List<Uri>, sendAsFile: Boolean): List<AttachTask> = withContext(
        Dispatchers.IO + EmptyCoroutineContext
    ) {
        uris.map { uri ->
            AttachTask.fromUri(context, uri).also { task ->
                task.setProcessing(buildProcessing(task.info.type, sendAsFile))
                // The task is cached under its key before the job starts, so compress can move
                // that entry to the new key.
                taskCache.put(task.key, task)
                recoverAttach(task)
            }
        }
    }

    suspend fun createTasksFromAttaches(attaches: List<Attach>): List<AttachTask> = withContext(
        Dispatchers.IO + EmptyCoroutineContext
    ) {
        attaches.map { attach ->
            AttachTask.fromAttach(context, attach).also { task ->
                taskCache.put(task.key, task)
                scope.launch {
                    task.loadPreview(selectClient(task))
                }
            }
        }
    }

    suspend fun createTasksFromKeys(keys: List<String>): List<AttachTask> = withContext(
        Dispatchers.IO + EmptyCoroutineContext
    ) {
        keys.map { key ->
            taskCache.get(key) ?: AttachTask.fromKey(context, key).also { task ->
                taskCache.put(task.key, task)
                scope.launch {
                    task.loadPreview(selectClient(task))
                }
            }
        }
    }

    private fun buildProcessing(fileType: FileType?, sendAsFile: Boolean): Processing {
        val isMedia = fileType == FileType.ImageType || fileType == FileType.VideoType

        // Compression applies only to media not sent as a file. For example, an image with
        // sendAsFile false gives (false, true, true, true), and a null type gives (sendAsFile,
        // false, false, false).
        val compression = isMedia && !sendAsFile

        return Processing(
            sendAsFile,
            compression,
            isMedia,
            isMedia
        )
    }

    fun recoverAttach(attachTask: AttachTask) {
        if (attachTask.isRecovered) {
            val log = logger
            val level = LogLevel.DEBUG
            if (log.config.isLoggable(level, log.tag)) {
                log.writer.log(level, log.tag, "Recovered: ${attachTask.info.name} to ${attachTask.state.value}")
            }
        }

        // Order matters: previewHash reads the original file before compress may swap it and
        // delete the original, and the upload then uses the key and file as compress left them.
        scope.launchForKey(attachTask, replaceExisting = false) {
            previewHash(attachTask)
            compress(attachTask)

            val file = attachTask.file ?: return@launchForKey
            upload(attachTask.key, file, attachTask::updateProgress)
            savePlainFile(attachTask.key, file, attachTask.info.type)
        }
    }

    fun clearCache() {
        taskCache.clear()
    }

    fun restartAttach(attachTask: AttachTask) {
        if (attachTask.isRecovered) {
            val log = logger
            val level = LogLevel.DEBUG
            if (log.config.isLoggable(level, log.tag)) {
                log.writer.log(level, log.tag, "Recovered: ${attachTask.info.name} to ${attachTask.state.value}")
            }
        }

        // Unlike recoverAttach, no preview or compression step runs; the current file is uploaded
        // under the current key.
        scope.launchForKey(attachTask, replaceExisting = false) {
            val file = attachTask.file ?: return@launchForKey
            upload(attachTask.key, file, attachTask::updateProgress)
            savePlainFile(attachTask.key, file, attachTask.info.type)
        }
    }

    fun cancelAttach(attachTask: AttachTask) {
        val log = logger
        val level = LogLevel.DEBUG
        if (log.config.isLoggable(level, log.tag)) {
            log.writer.log(level, log.tag, "Cancelling attach ${attachTask.info.name}")
        }

        scope.cancelForKey(attachTask)

        // Cache removal and task cancellation run in a new coroutine on scope, after the keyed job
        // has been cancelled.
        scope.launch {
            taskCache.remove(attachTask.key)
            attachTask.cancel()
        }
    }
}
