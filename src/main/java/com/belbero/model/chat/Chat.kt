/*
 * Describes a chat as decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties, with defaults for most of them so those keys may be absent. Computed flags classify
 * the chat from the raw channel, personal and subtype fields, and the avatar helpers build image
 * models from the stored URLs, letters and color.
 */
package com.belbero.model.chat

import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.images.preset.CircleAvatarImage
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Chat(
	@SerialName("id") val id: Long,
	@SerialName("name") val name: String,
	@SerialName("token") val token: String,
	@SerialName("archived") val archived: Boolean = false,
	@SerialName("channel") val channel: Boolean = false,
	@SerialName("chat_subtype") val chatSubtype: SubTypeChat = SubTypeChat.DISCUSSION,
	@SerialName("personal") val personal: Boolean = false,
	@SerialName("members_count") val membersCount: Int = 0,
	@SerialName("favorited") val favorited: Boolean = false,
	@SerialName("muted") val muted: Boolean = false,
	@SerialName("hidden") val hidden: Boolean = false,
	@SerialName("is_member") val isMember: Boolean = false,
	@SerialName("messages_count") val messagesCount: Int = 0,
	@SerialName("avatar_thumb_url") val thumbUrl: String? = null,
	@SerialName("avatar_url") val avatarUrl: String? = null,
	@SerialName("avatar_letters") val avatarLetters: String,
	@SerialName("avatar_color") val avatarColor: AvatarColor? = null,
	@SerialName("personal_interlocutor_id") val interlocutorId: Long? = null,
	@SerialName("parent_entity_id") val parentEntityId: Long = -1,
	@SerialName("parent_entity_type") val parentEntityType: ParentEntityType? = null,
	@SerialName("public") val public: Boolean = false,
	@Contextual @SerialName("created_at") val createdAt: DateTime,
) {
	companion object {
		/**
		 * One above Long.MIN_VALUE, so it stays distinct from LAST_READ_MOST_RECENT.
		 */
		const val LAST_READ_VERY_FIRST = -9223372036854775807L
		const val LAST_READ_MOST_RECENT = Long.MIN_VALUE
	}

	val isChannel: Boolean
		get() = channel && chatSubtype == SubTypeChat.DISCUSSION && !isPersonal

	val isPlainChat: Boolean
		get() = !channel && chatSubtype == SubTypeChat.DISCUSSION && !isPersonal

	/**
	 * A THREAD chat already fails isChannel, which needs DISCUSSION.
	 */
	val isThreadChat: Boolean
		get() = chatSubtype == SubTypeChat.THREAD && !isPersonal && !isChannel

	/**
	 * The personal flag alone is not enough: personal=true with interlocutorId=null gives false,
	 * so such a chat can count as plain or secret.
	 */
	val isPersonal: Boolean
		get() = personal && interlocutorId != null && chatSubtype == SubTypeChat.DISCUSSION

	/**
	 * Any non-public chat that is not personal is secret, including channels and threads.
	 */
	val isSecret: Boolean
		get() = !public && !isPersonal

	fun avatarImage(): AvatarImage =
		AvatarImage(avatarUrl, avatarLetters, avatarColor, thumbImage = thumbAvatarImage())

	/**
	 * Both thumbnail helpers use avatarUrl when thumbUrl is null, and pass null if both are null.
	 */
	fun thumbCircleAvatarImage(): CircleAvatarImage =
		CircleAvatarImage(thumbUrl ?: avatarUrl, avatarLetters, avatarColor)

	fun thumbAvatarImage(): AvatarImage =
		AvatarImage(thumbUrl ?: avatarUrl, avatarLetters, avatarColor)
}
