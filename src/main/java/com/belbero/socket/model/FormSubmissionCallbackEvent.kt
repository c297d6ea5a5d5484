/*
 * Serializable notification event reporting a form submission's outcome, keyed by its submit_uuid,
 * with an optional nested error holding a code, a message and a payload.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FormSubmissionCallbackEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("submit_uuid")
    val submissionId: String,
    val type: String?,
    @SerialName("view_id")
    val viewId: String? = null,
    val error: FormSubmissionError? = null,
) : NotificationEvent {

    /**
     * Only exactly "ok" counts as success; a null or any other type, such as "OK", gives false.
     */
    val isOk: Boolean
        get() = type == "ok"

    @Serializable
    data class FormSubmissionError(val code: String, val message: String, val payload: Map<String, String>? = null)
}
