/*
 * Maps integer message kind codes to enum constants and groups them into message, system and
 * video-call categories.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

/**
 * Classification of message kinds.
 */
@Serializable
public enum class MessageKind(@JvmField val value: Int) {
    UNKNOWN(-1),
    USER(0),
    SYSTEM(1),
    TASK(3),
    INTEGRATED(6),
    VIDEOCALL(7);

    /**
     * UNKNOWN falls in no category.
     */
    val isMessage: Boolean
        get() = this == USER || this == INTEGRATED

    val isSystem: Boolean
        get() = this == SYSTEM || this == TASK

    val isVideoCall: Boolean
        get() = this == VIDEOCALL

    companion object {

        /**
         * Unlisted codes, such as 2 or 5, return UNKNOWN; byValue(6) returns INTEGRATED.
         */
        fun byValue(kind: Int) = when (kind) {
            0 -> USER
            1 -> SYSTEM
            3 -> TASK
            6 -> INTEGRATED
            7 -> VIDEOCALL
            else -> UNKNOWN
        }
    }
}
