/*
 * Maps an Attach onto the AttachRequest payload, copying each field one to one.
 */
@file:JvmName("AttachRequestKt")

package com.belbero.model.attachment

/**
 * The file type defaults to the attach's own; a width or height of 0 or below is sent as null.
 */
fun Attach.toRequest(
    fileType: AttachType = attachType
): AttachRequest = AttachRequest(
    name = name,
    key = key,
    size = size,
    fileType = fileType,
    width = width.takeIf { it > 0 },
    height = height.takeIf { it > 0 },
    thumbKey = thumbKey,
    elsatro = elsatro,
)
