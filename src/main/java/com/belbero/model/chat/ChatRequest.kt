package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sent as {"chat": ...}. dialog sets only userId and personal, and leaves every other field at
 * its ChatData default.
 */
@Serializable
data class ChatRequest(@SerialName("chat") @JvmField val data: ChatData) {

	companion object {
		fun chat(name: String, isChannel: Boolean, isPublic: Boolean) =
			ChatData(
				name = name,
				channel = isChannel,
				public = isPublic,
			)

		fun dialog(id: Long) =
			ChatData(
				userId = id,
				personal = true,
			)
	}
}
