/*
 * Builds AttachTask objects from an existing Attach, a local file or a Uri. Each one pairs an
 * AttachData description with a starting DownloadState, chosen by whether
 * AttachTask.isExistingFile accepts the file. The await helpers suspend on the task's state flow
 * until a state carries an Attach or is an Error.
 */
package app.attachment

import android.net.Uri
import android.util.Size
import app.image.ImageLoader
import app.phone.getFileExtension
import app.phone.getLastPathName
import app.video.VideoSizeReader
import com.belbero.files.utils.AwaitingAttachFailedException
import com.belbero.model.attachment.Attach
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * An accepted file starts as Processed with the given attach; otherwise the task starts as
 * RemoteOnly.
 */
fun newAttachTask(attach: Attach, file: File?): AttachTask {
    val isRemote = AttachTask.isExistingFile(file)

    val data = toAttachData(attach)

    return if (isRemote) {
        AttachTask(data, DownloadState.Processed(file, attach, null))
    } else {
        AttachTask(data, DownloadState.RemoteOnly(attach))
    }
}

/**
 * An accepted file waits for upload under the raw key; otherwise the task starts in Error, still
 * holding the key, the file and the options.
 */
suspend fun AttachTask(
    rawKey: String,
    file: File,
    type: FileCategory,
    processing: ProcessingOptions?
): AttachTask {
    val safeFileName = AttachTask.encode(file.name)
    // The raw key is a template holding a ${filename} placeholder
    val uri = rawKey.replace("\${filename}", safeFileName)
    val dims = readSize(file, type)

    val data = AttachData(
        key = uri,
        name = file.name,
        size = file.length(),
        type = type,
        extension = file.extension,
        dims = dims
    )
    val isRemote = AttachTask.isExistingFile(file)

    return if (isRemote) {
        AttachTask(data, DownloadState.WaitingUpload(rawKey, file, processing))
    } else {
        AttachTask(data, DownloadState.Error(rawKey, file, null, processing))
    }
}

suspend fun AttachTaskUploaded(
    key: String,
    file: File,
    processing: ProcessingOptions?
): AttachTask {
    val type = FileCategory.findByExtension(file.extension)
    val dims = readSize(file, type)

    val data = AttachData(
        key = key,
        name = file.name,
        size = file.length(),
        type = type,
        extension = file.extension,
        dims = dims
    )

    // The id is -1, and width and height fall back to 0 when readSize returned null.
    val attach = Attach(
        id = -1L,
        key = key,
        name = data.name,
        attachType = data.type.toAttachType(data.extension, processing?.sendAsFile == true),
        size = data.size,
        width = data.dims?.width ?: 0,
        height = data.dims?.height ?: 0,
        thumbKey = processing?.previewKey,
        thumbUrl = processing?.previewUri,
        elsatro = processing?.hash,
    )
    val isRemote = AttachTask.isExistingFile(file)

    return if (isRemote) {
        AttachTask(data, DownloadState.Processed(file, attach, processing))
    } else {
        // Even for a rejected file, the built attach is kept inside the Error state.
        AttachTask(data, DownloadState.Error(null, null, attach))
    }
}

suspend fun AttachTask.awaitUploadedAttach() : Attach {
    // An Error state does not end this wait.
    return state.first { it.hasAttach }.attach!!
}

suspend fun AttachTask.awaitUploadedAttachOrNull() : Attach? {
    // This can return a non-null attach on Error, because an Error may carry one.
    return state.first { it.hasAttach || it is DownloadState.Error }.attach
}

@Throws(AwaitingAttachFailedException::class)
suspend fun AttachTask.awaitUploadedAttachOrThrow() : Attach {
    return state.first { it.hasAttach || it is DownloadState.Error }.attach
        ?: throw AwaitingAttachFailedException()
}

/**
 * Returns the attach the task already holds; otherwise it builds one from the current data, and
 * sendAsFile counts as false when there is no upload info.
 */
fun AttachTask.toAttach(): Attach {
    attach?.let { return it }
    val data = data.value
    val info = getUploadInfo()

    return Attach(
        id = -1L,
        key = key,
        name = data.name,
        attachType = data.type.toAttachType(data.extension, info?.sendAsFile == true),
        size = data.size,
        width = data.dims?.width ?: 0,
        height = data.dims?.height ?: 0,
        thumbKey = info?.previewKey,
        thumbUrl = info?.previewUri,
        elsatro = info?.hash,
    )
}

fun attachTaskFromUri(key: String, uri: Uri): AttachTask {
    val data = AttachData(
        key = key,
        name = uri.getLastPathName(),
        size = 0,
        type = FileCategory.findByExtension(uri.getFileExtension()),
        extension = uri.getFileExtension(),
    )
    return AttachTask(data, DownloadState.Error(null, null))
}

suspend fun readSize(file: File, attachType: FileCategory): Size? {
    return when {
        // Only images and videos are measured; any other category gives null.
        attachType == FileCategory.Image -> ImageLoader.getImageSize(file)
        attachType == FileCategory.Video -> VideoSizeReader.readVideoSize(file)
        else -> null
    }
}
