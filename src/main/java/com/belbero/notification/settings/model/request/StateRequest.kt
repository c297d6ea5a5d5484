/*
 * Builds a body with one settings object that holds an optional StateOption for each notification
 * category; kotlinx serialization still encodes the private property.
 */
package com.belbero.notification.settings.model.request

import com.belbero.notification.settings.model.state.StateOption
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StateRequest(
    private val settings: Data,
) {
    /**
     * Null defaults are left out unless the Json instance sets encodeDefaults, so only the
     * categories given a value are sent.
     */
    @Serializable
    class Data(
        val chats: StateOption? = null,
        @SerialName("personal_chats")
        val dialogs: StateOption? = null,
        val threads: StateOption? = null,
        val reactions: StateOption? = null,
        val tasks: StateOption? = null,
        @SerialName("video_calls")
        val videoCalls: StateOption? = null,
    )
}
