/*
 * Holds one notification option per message category as a serializable value, each defaulting to
 * ON, and builds an updated copy from a partial request instead of changing the current one.
 */
package com.belbero.notification.settings.model.state

import com.belbero.notification.settings.model.request.StateRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are serialized under names other than their own; videoCalls alone is nullable, so
 * a stored null stays null after mergeWith when the request also leaves it null.
 */
@Serializable
data class State(
    val chats: StateOption = StateOption.ON,
    @SerialName("personal_chats")
    val dialogs: StateOption = StateOption.ON,
    val threads: StateOption = StateOption.ON,
    val reactions: StateOption = StateOption.ON,
    val tasks: StateOption = StateOption.ON,
    @SerialName("video_calls")
    val videoCalls: StateOption? = StateOption.ON,
) {
    // Values missing from the request keep the current ones.
    fun mergeWith(state: StateRequest.Data): State = State(
        chats = state.chats ?: chats,
        dialogs = state.dialogs ?: dialogs,
        threads = state.threads ?: threads,
        reactions = state.reactions ?: reactions,
        tasks = state.tasks ?: tasks,
        videoCalls = state.videoCalls ?: videoCalls,
    )
}
