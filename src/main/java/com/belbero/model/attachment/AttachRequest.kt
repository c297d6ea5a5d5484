/*
 * Serializable upload description of an attachment; fileType and thumbKey use snake_case JSON
 * keys, while width, height, thumbKey and elsatro may be null.
 */
package com.belbero.model.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AttachRequest(
    val name: String,
    val key: String,
    val size: Long,
    @SerialName("file_type")
    val fileType: AttachType,
    val width: Int?,
    val height: Int?,
    @SerialName("thumb_key")
    val thumbKey: String?,
    val elsatro: String?,
)
