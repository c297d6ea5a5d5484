/*
 * Sealed emoji type with two variants, and only the custom one carries an image url.
 */
package com.belbero.model.emoji

import kotlinx.serialization.Serializable

/**
 * Serialization of the interface is delegated to EmojiSerializer.
 */
@Serializable(EmojiSerializer::class)
sealed interface Emoji {
    val name: String
    val code: String

    @Serializable
    data class System(
        override val name: String,
        override val code: String
    ) : Emoji

    @Serializable
    data class Custom(
        val url: String,
        override val name: String,
        override val code: String
    ) : Emoji
}
