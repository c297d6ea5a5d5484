/*
 * Maps a FileCategory to an AttachType and to a lowercase name.
 */
package app.attachment

import com.belbero.model.attachment.AttachType

fun FileCategory.toAttachType(extension: String?, sendAsFile: Boolean) = when {
    sendAsFile -> AttachType.FILE
    this is FileCategory.Image -> AttachType.IMAGE
    // The comparison is case-sensitive, so "M4A" still gives AUDIO.
    this is FileCategory.Audio && extension != "m4a" -> AttachType.AUDIO
    else -> AttachType.FILE
}

fun FileCategory.fileCategoryName(): String = this::class.simpleName?.lowercase() ?: "other"
