/*
 * Member roles in a chat, each serialized as the lowercase name given by its SerialName.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatRole {

	@SerialName("owner")
	OWNER,

	@SerialName("admin")
	ADMIN,

	@SerialName("editor")
	EDITOR,

	@SerialName("member")
	MEMBER,
}
