/*
 * Serializable notification event that carries a Task in its JSON trackable field.
 */
package com.belbero.socket.model

import com.belbero.model.task.Task
import kotlinx.serialization.Serializable

@Serializable
data class TaskEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Task
) : NotificationEvent
