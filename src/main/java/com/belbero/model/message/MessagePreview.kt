/*
 * Models a message preview: text with an optional user, a deleted marker, or an unavailable state.
 */
package com.belbero.model.message

sealed interface MessagePreview {

    class Text(
        val text: String,
        override val datePreview: String,
        val user: String? = null
    ) : MessagePreview

    data class Deleted(
        override val datePreview: String
    ) : MessagePreview

    data object Unavailable : MessagePreview {

        /**
         * Declaring the type as Nothing? means this date can only ever be null.
         */
        override val datePreview: Nothing? = null
    }

    val datePreview: String?
}
