/*
 * Extension that converts a Chat into a FolderChat, copying matching fields and mapping favorited
 * onto pinned.
 */
@file:JvmName("FolderChatKt")

package com.belbero.model.folder

import com.belbero.model.chat.Chat

fun Chat.asFolderChat(): FolderChat {
    // FolderChat marks pinned as transient, so the copied favorited value is dropped when the
    // result is serialized.
    return FolderChat(
        id = id,
        name = name,
        public = public,
        personal = personal,
        pinned = favorited,
        muted = muted,
        channel = channel,
        avatarUrl = avatarUrl,
        avatarLetters = avatarLetters,
        avatarColor = avatarColor,
        interlocutorId = interlocutorId,
    )
}
