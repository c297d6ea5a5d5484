/*
 * Serializable notification event whose JSON trackable field decodes into the thread model.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The thread model's type is fully qualified because an unqualified Thread would resolve to
 * java.lang.Thread, which the JVM imports by default.
 */
@Serializable
class ThreadEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable") val thread: com.belbero.model.thread.Thread
) : NotificationEvent
