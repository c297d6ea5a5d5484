/*
 * Holds a chat title's name and three flags, compared by value.
 */
package com.belbero.messenger.view.chat_toolbar

internal data class ChatTitleState(
    val name: String,
    val archived: Boolean,
    val public: Boolean,
    val personal: Boolean,
)
