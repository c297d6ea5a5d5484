/*
 * Holds an attachment record decoded from snake_case JSON, with -1 or empty defaults for absent
 * values, and derives display flags, optional dimensions and the AttachImage descriptors for
 * loading a thumbnail or the full file.
 */
package com.belbero.model.attachment

import android.util.Size
import app.phone.fileExtension
import com.belbero.model.images.preset.AttachImage
import com.belbero.model.images.thumbKey
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Attach(
    val id: Long = -1L,
    val key: String = "",
    val name: String = "",
    @SerialName("file_type") val attachType: AttachType = AttachType.FILE,
    @SerialName("message_id") val messageId: Long = -1L,
    @SerialName("user_id") val userId: Long = -1L,
    val size: Long = -1L,
    val width: Int = -1,
    val height: Int = -1,
    @SerialName("created_at")
    @Contextual val createdAt: DateTime = DateTime.now(),
    @SerialName("updated_at")
    @Contextual val updatedAt: DateTime? = null,
    val url: String = "",
    @SerialName("thumb_key") val thumbKey: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val elsatro: String? = null,
    @SerialName("pdf_preview_url") val pdfPreviewUrl: String? = null,
    val confidential: Boolean = false,
    val downloadable: Boolean = true,
    @SerialName("use_presigned_url") val usePresignedUrl: Boolean = false
) {
    val extension: String
        get() = fileExtension(name).orEmpty()

    val isImage: Boolean
        get() = attachType == AttachType.IMAGE

    /**
     * Large images still show as files: a 3 MiB image (3,145,728 bytes) exceeds the 2,097,152-byte
     * limit.
     */
    val shouldShowAsFile: Boolean
        get() = attachType == AttachType.FILE || size > IMAGE_MAX_SIZE

    /**
     * Null unless both sides are positive, so the -1 defaults yield no size.
     */
    val dims: Size?
        get() = if (width > 0 && height > 0) Size(width, height) else null

    fun getThumbImage(): AttachImage {
        return when {
            // A server thumbnail wins only when both its url and key exist; otherwise an image
            // reuses its full url with a key derived by thumbKey, and any other type gets an empty
            // descriptor.
            thumbUrl != null && thumbKey != null -> AttachImage(
                url = thumbUrl,
                key = thumbKey,
                hash = elsatro,
                requiresAuth = !usePresignedUrl
            )

            attachType == AttachType.IMAGE -> AttachImage(
                url = url,
                key = key.thumbKey(),
                hash = elsatro,
                requiresAuth = !usePresignedUrl
            )

            else -> AttachImage("", "", null, false)
        }
    }

    /**
     * Authentication is requested exactly when the URL is not presigned.
     */
    fun getAttachImage() = AttachImage(
        url = url,
        key = key,
        hash = elsatro,
        requiresAuth = !usePresignedUrl
    )

    companion object {
        const val IMAGE_MAX_SIZE = 2 * 1024 * 1024
    }
}
