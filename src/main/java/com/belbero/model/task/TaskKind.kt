/*
 * Enumerates task kinds, each serialized under a lowercase name.
 */
package com.belbero.model.task

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TaskKind {
    /**
     * The serial name, not the constant name, is what JSON carries.
     */
    @SerialName(value = "call")
    CALL,

    @SerialName(value = "meeting")
    MEETING,

    @SerialName(value = "reminder")
    REMINDER,

    @SerialName(value = "event")
    EVENT,

    @SerialName(value = "email")
    EMAIL
}
