/*
 * Pairs an attachment, keyed "image" in JSON, with message text that is null when absent.
 */
package com.belbero.model.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachWithText(
    @SerialName("image")
    val attach: Attach,
    @SerialName("message_text")
    val text: String? = null,
)
