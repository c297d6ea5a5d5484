/*
 * Maps between stored pending-message rows and PendingMessage values. Reading rebuilds a Message
 * from the row and decodes its markup JSON. It derives the task parts from that Message, parses
 * the state string into DeliveryStatus and rebuilds ChatParameters from the nullable id columns.
 * Writing flattens a Message plus ChatParameters into a row with the same MarkupEntry list
 * serializer, so markup round-trips.
 */
package app.pendingmessage

import app.attachment.AttachTask
import app.config.defaultButtonsConfig
import app.database2.PendingMessage as PendingMessageEntity
import app.message.buttons.MessageButtonsStateFactory
import app.message.task.MessageTask
import app.message.task.fromMessage as threadSourceOf
import app.message.thread.fromMessage
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import loaders.chat.UserTask
import org.joda.time.DateTime

/**
 * Attachments are passed in rather than read from the row; a markup string that is not a JSON list
 * of MarkupEntry makes decoding throw.
 */
fun PendingMessageEntity.toPendingMessage(
	attaches: List<AttachTask>,
	json: Json,
): PendingMessage {
	// A row without an id yields -1, and chatId is fixed at -1, so the target chat is known only
	// through chatParameters.
	val message = Message(
		id = id ?: -1,
		uuid = uuid,
		chatId = -1,
		text = content,
		kind = MessageKind.USER,
		userId = userId,
		createdAt = DateTime(createdAt),
		markup = json.decodeFromString(
			ListSerializer(MarkupEntry.serializer()),
			markup,
		),
		parentMessageId = parentMessageId,
	)
	// enumValueOf throws if the stored state is not a DeliveryStatus name. For chat parameters,
	// chatId 5 with threadId null gives PlainChat(5), while chatId null with threadId 7 gives
	// ThreadChat with chat -1 and thread 7.
	return PendingMessage(
		task = MessageTask(
			message = message,
			userTask = UserTask(
				userId = userId,
			),
			attachTasks = attaches,
			parentMessageTask = threadSourceOf(message),
			threadTask = fromMessage(message),
			buttonsTask = MessageButtonsStateFactory.create(message, defaultButtonsConfig()),
		),
		state = enumValueOf(state),
		chatParameters = toChatParameters(),
	)
}

/**
 * Each call draws a fresh uuid, unrelated to message.uuid. State starts as SENDING and lastModified
 * as createdAt.
 */
fun toMessageEntity(
	message: Message,
	chatParameters: ChatParameters,
	json: Json,
): PendingMessageEntity = PendingMessageEntity(
	id = message.id,
	uuid = UUID.randomUUID().toString(),
	parentMessageId = message.parentMessageId,
	userId = message.userId,
	chatId = chatParameters.chatIdOf(),
	threadId = chatParameters.threadIdOf(),
	threadMessageId = chatParameters.threadMessageIdOf(),
	content = message.text,
	markup = json.encodeToString(
		ListSerializer(MarkupEntry.serializer()),
		message.markup,
	),
	state = "SENDING",
	lastModified = message.createdAt.millis,
	createdAt = message.createdAt.millis,
)

/**
 * PlainChat only when chatId is set and threadId is null; every other row becomes ThreadChat, with
 * parentChatId always -1.
 */
private fun PendingMessageEntity.toChatParameters(): ChatParameters =
	if (chatId != null && threadId == null) ChatParameters.PlainChat(chatId)
	else {
		// Missing ids are filled with -1
		val chatParameters = ChatParameters.ThreadChat(
			initialChatId = chatId ?: -1,
			initialThreadId = threadId ?: -1,
			initialThreadMessageId = threadMessageId ?: -1,
			initialParentChatId = -1,
		)
		chatParameters.completeLoad()
		chatParameters
	}
