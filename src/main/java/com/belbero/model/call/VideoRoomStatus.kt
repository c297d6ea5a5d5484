/*
 * Room lifecycle states, serialized as the lowercase strings created, started and finished.
 */
package com.belbero.model.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VideoRoomStatus {
    @SerialName("created")
    CREATED,

    @SerialName("started")
    STARTED,

    @SerialName("finished")
    FINISHED,
}
