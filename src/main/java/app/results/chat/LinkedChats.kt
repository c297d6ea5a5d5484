package app.results.chat

import app.results.ScreenResults
import com.belbero.model.chat.Chat

/**
 * The chats picked in the chat selector for linking (a task's discussion); waiter and deliverer share
 * this tag.
 */
const val LINKED_CHATS_TAG = "LINKED_CHATS_TAG"

suspend fun ScreenResults.awaitLinkedChats(): List<Chat> = awaitResult(LINKED_CHATS_TAG)

/** Hands the picked chats to the screen waiting on them; false when none waits. */
fun ScreenResults.deliver(chats: List<Chat>): Boolean = offerResult(LINKED_CHATS_TAG, chats)
