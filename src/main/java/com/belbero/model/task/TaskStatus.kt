/*
 * Completion states of a task, serialized as the strings done or undone.
 */
package com.belbero.model.task

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TaskStatus {

    @SerialName(value = "done")
    DONE,

    @SerialName(value = "undone")
    UNDONE

}
