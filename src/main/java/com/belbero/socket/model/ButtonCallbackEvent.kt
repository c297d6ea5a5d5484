/*
 * Serializable notification event whose snake_case JSON keys map onto uuid, messageId and viewId.
 */
package com.belbero.socket.model

import com.belbero.model.form.FormData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * view and viewId default to null, so input lacking them still decodes.
 */
@Serializable
data class ButtonCallbackEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("button_uuid")
    val uuid: String,
    @SerialName("message_id")
    val messageId: Long,
    val type: String?,
    val view: FormData? = null,
    @SerialName("view_id")
    val viewId: String? = null,
) : NotificationEvent
