package com.belbero.model.task

import kotlinx.serialization.Serializable

/**
 * status has no default, so it must be given and is always encoded.
 */
@Serializable
class TaskStateRequest(

    /**
     * Status of the task
     */
    @JvmField
    val status: TaskStatus

)
