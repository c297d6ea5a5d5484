/*
 * Serializable markup styles whose wire names, set by SerialName, can differ from their constant
 * names.
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MarkupStyle {
    @SerialName("bold")
    BOLD,

    @SerialName("italic")
    ITALIC,

    /**
     * On the wire this is the single word strikethrough.
     */
    @SerialName("strikethrough")
    STRIKE_THROUGH,

    @SerialName("underline")
    UNDERLINE,

    @SerialName("link")
    LINK,

    /**
     * The wire name ordered_list maps to NUMBERED_LIST.
     */
    @SerialName("ordered_list")
    NUMBERED_LIST,

    @SerialName("bullet_list")
    BULLET_LIST,

    @SerialName("quote")
    QUOTE,

    @SerialName("inline_code")
    INLINE_CODE,

    @SerialName("code_block")
    CODE_BLOCK,

    @SerialName("mention")
    MENTION,

    /**
     * No SerialName here, so the wire name is UNKNOWN; ListMarkupEntry uses it as its default
     * style.
     */
    UNKNOWN,
}
