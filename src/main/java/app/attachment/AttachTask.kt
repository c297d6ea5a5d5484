/*
 * Tracks one attachment through download, upload and compression by holding two state flows: the
 * transfer state (a DownloadState) and the attachment metadata (an AttachInfo). Every change to
 * the transfer state goes through an atomic update lambda that picks the next DownloadState from
 * the current one. onCompressed and updateUploadKey cast the state to WaitingUpload, so they may
 * only be called while the task is in that state. setAttach and onCompressed also rewrite the
 * metadata, which key, isReady and attachImageFlow read back.
 */
package app.attachment

import com.belbero.model.attachment.Attach
import java.io.File
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update
import util.fixEncoding

class AttachTask(initialData: AttachInfo, initialState: DownloadState) {
    private val mutableState = MutableStateFlow(initialState)
    val state: StateFlow<DownloadState> = mutableState.asStateFlow()

    private val mutableData = MutableStateFlow(initialData)
    val data: StateFlow<AttachInfo> = mutableData.asStateFlow()

    val attach get() = state.value.attach

    /**
     * The preview is recomputed on each state emission, and mapLatest cancels an unfinished
     * computation when a newer state arrives. The key is read from the current metadata at that
     * moment.
     */
    val attachImageFlow get() = state.mapLatest { it.getPreviewImage(key = key) }.distinctUntilChanged()

    val key get() = data.value.key

    /**
     * Only the Image category counts as ready, and isShouldShowAsFile relies on this.
     */
    val isReady get() = data.value.type == FileCategory.Image

    suspend fun onCompressed(compressed: File?) {
        mutableState.update {
            // The cast throws if the state is not WaitingUpload.
            it as DownloadState.WaitingUpload
            it.copy(
                file = compressed ?: it.file,
                processing = it.processing?.withCompressed(compressed != null)
            )
        }
        // Metadata is rewritten only when a compressed file exists.
        if (compressed == null) return
        val waitingUpload = mutableState.value as DownloadState.WaitingUpload
        mutableData.update {
            it.copy(
                // The raw key carries a "${filename}" placeholder for the encoded file name
                key = waitingUpload.rawKey.replace(oldValue = "\${filename}", newValue = encode(compressed.name)),
                name = compressed.name,
                extension = compressed.extension,
                size = compressed.length(),
                dims = readSize(compressed, it.type),
            )
        }
    }

    fun getData(): AttachInfo {
        return data.value
    }

    /**
     * A progress of 0 maps to WaitingDownload and any other value to Downloading. States without
     * an attach are left unchanged.
     */
    fun updateProgress(progress: Float) {
        mutableState.update {
            it.attach?.let { attach ->
                if (progress == 0f) DownloadState.WaitingDownload(attach)
                else DownloadState.Downloading(progress = progress, attach = attach)
            } ?: it
        }
    }

    /**
     * Any state becomes Error, keeping its raw key, file, attach and processing options.
     */
    fun resetProgress() {
        mutableState.update {
            DownloadState.Error(it.rawKey, it.file, it.attach, it.processing)
        }
    }

    /**
     * The checks run in order. Active states are kept, and Error is resolved with the new file. A
     * state with an attach becomes Processed if the file exists and Error if not. Without an
     * attach, WaitingUpload needs both an existing file and a raw key.
     */
    fun onFileChanged(file: File?) {
        mutableState.update {
            when {
                it is DownloadState.Active -> it
                it is DownloadState.Error -> it.resolve(file = file)
                it.hasAttach -> when {
                    isExistingFile(file) ->
                        DownloadState.Processed(file, it.attach!!, it.processing)

                    else -> DownloadState.Error(it.rawKey, file, it.attach, it.processing)
                }

                isExistingFile(file) && it.rawKey != null ->
                    DownloadState.WaitingUpload(it.rawKey!!, file, it.processing)

                else -> DownloadState.Error(it.rawKey, file, it.attach, it.processing)
            }
        }
    }

    /**
     * With an attach, the task falls back to RemoteOnly. Otherwise it becomes an Error with no
     * file.
     */
    fun detachFile() {
        mutableState.update {
            when {
                it.hasAttach -> DownloadState.RemoteOnly(it.attach!!)
                else -> DownloadState.Error(it.rawKey, null, it.attach, it.processing)
            }
        }
    }

    fun updateUploadKey(key: String?, uri: String?, hash: String?) {
        mutableState.update {
            it as DownloadState.WaitingUpload
            val newProcessing = it.processing?.withPreview(key = key, uri = uri, hash = hash)
            it.copy(processing = newProcessing)
        }
    }

    fun setAttach(attach: Attach) {
        // An equal attach skips both updates. Metadata is written before the state, so a reader
        // that sees the new attach in state finds the matching data.
        if (this.attach != attach) {
            mutableData.update { toAttachData(attach) }
            mutableState.update {
                when {
                    it is DownloadState.Error -> it.resolve(attach = attach)
                    it.hasFile -> DownloadState.Processed(it.file!!, attach, it.processing)
                    else -> DownloadState.RemoteOnly(attach)
                }
            }
        }
    }

    /**
     * This is the upload counterpart of updateProgress. It needs both a file and a raw key,
     * otherwise the state is unchanged.
     */
    fun updateDownloadProgress(progress: Float) {
        mutableState.update {
            val file = it.file
            if (file == null) it
            else it.rawKey?.let { rawKey ->
                if (progress == 0f) DownloadState.WaitingUpload(
                    rawKey,
                    file,
                    it.processing
                )
                else DownloadState.Uploading(
                    rawKey,
                    progress = progress,
                    file,
                    it.processing
                )
            } ?: it
        }
    }

    fun getFile(): File? {
        return state.value.file
    }

    fun getPath(): String? {
        // A local path is preferred over the remote URL.
        return getFile()?.path ?: attach?.url
    }

    fun getUploadInfo(): ProcessingOptions? {
        return state.value.processing
    }

    // Returns whether the state was an error before resolving it
    fun tryCancel(): Boolean {
        return mutableState.getAndUpdate { (it as? DownloadState.Error)?.resolve() ?: it } is DownloadState.Error
    }

    /**
     * Only Downloading reverts to RemoteOnly, and other states are kept.
     */
    fun cancelProgress() {
        mutableState.update {
            if (it is DownloadState.Downloading) DownloadState.RemoteOnly(it.attach)
            else it
        }
    }

    fun isShouldShowAsFile(): Boolean {
        // The attach's own flag wins. Otherwise, for example, an Image whose sendAsFile is null
        // gives !(true && true), which is false, so it is not shown as a file.
        return attach?.shouldShowAsFile
            ?: !(isReady && getUploadInfo()?.sendAsFile != true)
    }

    companion object {
        @OptIn(ExperimentalContracts::class)
        fun isExistingFile(file: File?): Boolean {
            // The contract lets callers treat file as non-null after a true result, as
            // onFileChanged does when building Processed.
            contract { returns(true) implies (file != null) }
            return file != null && file.exists()
        }

        /**
         * URLEncoder turns spaces into "+", so "a b.jpg" becomes "a+b.jpg" and then "a%20b.jpg"
         * before fixEncoding runs.
         */
        fun encode(name: String): String =
            URLEncoder.encode(name, "UTF-8").replace("+", "%20").fixEncoding()
    }
}
