/*
 * Describes which chat a message list belongs to and how to fetch it: each variant gives a chat
 * id, a test for a given chat id, and a path plus one query pair for the request. The plain and
 * pinned variants hold fixed ids, while the thread variant keeps its four ids in deferreds that
 * can be filled in later through complete. Suspending getters wait only for their own id, but
 * await and isOnDemandThreadChat wait until a thread chat is marked ready.
 */
package com.belbero.model.chat

import app.phone.isLongDefined
import coroutines.getValueOrNull
import coroutines.hasValue
import com.belbero.model.message.PinnedOrder
import kotlinx.coroutines.CompletableDeferred

sealed class ChatParameters {

	abstract suspend fun chatId(): Long

	abstract fun hasChat(chatId: Long): Boolean

	open fun messagesPath(): String {
		return "messages"
	}

	/**
	 * The default pair is the chat id under "chat_id", so chat 42 gives "chat_id" to "42"; for a
	 * thread chat this suspends until its chat id is set.
	 */
	open suspend fun messagesQuery(): Pair<String, String> {
		return "chat_id" to "${chatId()}"
	}

	class PlainChat(
		@JvmField val chatId: Long,
	) : ChatParameters() {
		override suspend fun chatId(): Long =
			chatId

		override fun hasChat(chatId: Long): Boolean =
			this.chatId == chatId
	}

	class ThreadChat(
		initialChatId: Long,
		initialThreadId: Long,
		initialThreadMessageId: Long,
		initialParentChatId: Long,
	) : ChatParameters() {

		/**
		 * Completed by completeLoad, either when complete finds all four ids set or by a direct
		 * call while some are still missing.
		 */
		val ready = CompletableDeferred<Unit>()

		private val chatId = CompletableDeferred<Long>()

		private val threadId = CompletableDeferred<Long>()

		private val threadMessageId = CompletableDeferred<Long>()

		private val parentChatId = CompletableDeferred<Long>()

		init {
			// Constructor ids go through the same isLongDefined filter, so if all four pass, the
			// chat is ready at once.
			complete(
				chatId = initialChatId,
				threadId = initialThreadId,
				threadMessageId = initialThreadMessageId,
				parentChatId = initialParentChatId,
			)
		}

		/**
		 * Only ids that pass isLongDefined are set. A deferred completes only once, so a second value
		 * for an id already set is ignored.
		 */
		fun complete(
			chatId: Long = -1,
			threadId: Long = -1,
			threadMessageId: Long = -1,
			parentChatId: Long = -1,
		) {
			if (chatId.isLongDefined()) {
				this.chatId.complete(chatId)
			}

			if (threadId.isLongDefined()) {
				this.threadId.complete(threadId)
			}

			if (threadMessageId.isLongDefined()) {
				this.threadMessageId.complete(threadMessageId)
			}

			if (parentChatId.isLongDefined()) {
				this.parentChatId.complete(parentChatId)
			}

			// Checks the deferreds rather than the arguments, so ids set across several calls add
			// up: one call setting chatId and threadId and a later one setting the other two
			// completes ready on the second call.
			if (hasChatId() && hasThreadId() && hasThreadMessageId() && hasParentChatId()) {
				completeLoad()
			}
		}

		/**
		 * Can be called with ids still missing; the getters for those ids keep suspending. A
		 * second call has no effect because the deferred is already completed.
		 */
		fun completeLoad() {
			ready.complete(Unit)
		}

		override suspend fun chatId(): Long =
			this.chatId.await()

		fun chatIdOrNull(): Long? =
			this.chatId.getValueOrNull()

		fun hasChatId(): Boolean =
			chatId.isCompleted

		suspend fun parentChatId(): Long =
			this.parentChatId.await()

		fun hasParentChatId(): Boolean =
			parentChatId.isCompleted

		override fun hasChat(chatId: Long): Boolean =
			this.chatId.hasValue(chatId)

		suspend fun threadId(): Long =
			this.threadId.await()

		fun threadIdOrNull(): Long? =
			this.threadId.getValueOrNull()

		fun hasThreadId(): Boolean =
			this.threadId.isCompleted

		suspend fun threadMessageId(): Long =
			this.threadMessageId.await()

		fun threadMessageIdOrNull(): Long? =
			this.threadMessageId.getValueOrNull()

		fun hasThreadMessageId(): Boolean =
			this.threadMessageId.isCompleted

		fun hasThreadMessageId(messageId: Long): Boolean =
			this.threadMessageId.hasValue(messageId)

	}

	class PinnedMessages(
		@JvmField val chatId: Long,
		@JvmField val pinnedOrder: PinnedOrder
	) : ChatParameters() {

		override suspend fun chatId(): Long =
			chatId

		override fun hasChat(chatId: Long): Boolean =
			this.chatId == chatId

		/**
		 * The chat id goes into the path instead of the query, and the only query pair is "order"
		 * with the lowercased name of pinnedOrder.
		 */
		override fun messagesPath() = "chats/$chatId/pinned_messages"

		override suspend fun messagesQuery(): Pair<String, String> =
			"order" to pinnedOrder.name.lowercase()

	}

}

fun ChatParameters.isThreadChat() = this is ChatParameters.ThreadChat

fun ChatParameters.isPlainChat() = this is ChatParameters.PlainChat

fun ChatParameters.isPinnedMessages() = this is ChatParameters.PinnedMessages

// True for a thread chat whose only known id is the thread message id.
suspend fun ChatParameters.isOnDemandThreadChat(): Boolean {

	// Waits for ready first, so a thread chat that never becomes ready keeps the caller suspended
	// here.
	await()

	if (!isThreadChat()) {
		return false
	}

	val chat = this as ChatParameters.ThreadChat

	// The parent chat id plays no part in this test.
	return !(chat.hasChatId() || chat.hasThreadId()) && chat.hasThreadMessageId()
}

/**
 * Returns at once for the plain and pinned variants.
 */
suspend fun ChatParameters.await() {

	if (this is ChatParameters.ThreadChat) {
		ready.await()
	}
}
