/*
 * Builds updated DraftState copies for a thread draft. withThread, which takes no Chat, clears
 * chat name and avatar, marks the draft unavailable and turns secret and archived off. withChat
 * copies name, secrecy, archive flag and thumbnail from the Chat and leaves unavailable as it was.
 */
package app.chat.thread

import app.drafts.DraftState
import com.belbero.model.chat.Chat

fun withThread(draftState: DraftState, isThread: Boolean): DraftState {
  return draftState.applyThread(isThread)
}

fun withChat(draftState: DraftState, chat: Chat, isThread: Boolean): DraftState {
  return draftState.applyChat(chat, isThread)
}

private fun DraftState.applyThread(isThread: Boolean): DraftState {
  return copy(
    chatName = null,
    thread = isThread,
    secret = false,
    unavailable = true,
    archived = false,
    avatar = null,
  )
}

private fun DraftState.applyChat(chat: Chat, isThread: Boolean): DraftState {
  return copy(
    chatName = chat.name,
    thread = isThread,
    secret = chat.isSecret,
    archived = chat.archived,
    avatar = chat.thumbAvatarImage(),
  )
}
