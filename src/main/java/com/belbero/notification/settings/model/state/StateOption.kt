/*
 * Lists the three notification levels under their serialized names and turns a level into a
 * display label for message or thread settings, read from string resources.
 */
package com.belbero.notification.settings.model.state

import android.content.Context
import app.notifications.settings.NotificationStrings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StateOption {
    @SerialName("on")
    ON,
    @SerialName("off")
    OFF,
    @SerialName("only_mentions")
    ONLY_MENTIONS;

    fun forMessages(context: Context): String {
        return when (this) {
            ON -> context.getString(NotificationStrings.messagesOn)
            // OFF gives an empty string instead of a label, so callers get no text for a disabled
            // setting.
            OFF -> ""
            ONLY_MENTIONS -> context.getString(NotificationStrings.messagesOnlyMentions)
        }
    }

    /**
     * Same mapping as forMessages, but with the thread-specific strings.
     */
    fun forThreads(context: Context): String {
        return when (this) {
            ON -> context.getString(NotificationStrings.threadsOn)
            OFF -> ""
            ONLY_MENTIONS -> context.getString(NotificationStrings.threadsOnlyMentions)
        }
    }
}
