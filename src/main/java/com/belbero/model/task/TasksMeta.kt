package com.belbero.model.task

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * current_user_tasks has no default; a response missing it fails to decode.
 */
@Serializable
class TasksMeta(

    /**
     * Count of tasks of the current user
     */
    @JvmField
    @SerialName(value = "current_user_tasks")
    val currentUserTasks: Int

)
