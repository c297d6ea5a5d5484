/*
 * A serializable chat record where every field is nullable and defaults to null, so decoding
 * accepts input that lacks any key.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys, and the keyword public, onto these properties.
 */
@Serializable
data class ChatData(
    @JvmField
    val name: String? = null,
    @JvmField
    val type: SubTypeChat? = null,
    @JvmField
    @SerialName("member_ids")
    val memberIds: List<String>? = null,
    @JvmField
    @SerialName("group_tag_ids")
    val groupTagIds: List<Long>? = null,
    @JvmField
    val channel: Boolean? = null,
    @JvmField
    @SerialName("public")
    val `public`: Boolean? = null,
    @JvmField
    @SerialName("user_id")
    val userId: Long? = null,
    @JvmField
    val personal: Boolean? = null,
)
