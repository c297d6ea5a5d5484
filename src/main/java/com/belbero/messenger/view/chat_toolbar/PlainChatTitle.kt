/*
 * Renders a chat's toolbar title as an optional leading icon followed by a one-line name. Inside
 * `remember`, keyed on both inputs, the `Chat` and the `FolderChat` are merged into a
 * `ChatTitleState`. If the name, public flag or personal flag cannot be found in either source,
 * `LoadingRow` gets null instead of a state. The icon's height comes from the title's font size.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.belbero.model.chat.Chat
import com.belbero.model.folder.FolderChat

import res.ChatIcons

import app.ui.chips.VectorIcon

import app.ui.compose.LoadingRow

import ui.theme.largeMedium
import ui.theme.defaultLineHeightStyle

@Composable
fun PlainChatTitle(
    chat: Chat?,
    folderChat: FolderChat?
) {
    // Icon height follows the title's font size
    val iconSize = with(LocalDensity.current) {
        // `toDp` converts the sp size through the current density and font scale, so a 16sp font
        // at font scale 1.0 gives 16.dp.
        MaterialTheme.typography.largeMedium.fontSize.toDp()
    }

    LoadingRow(
        data = remember(chat, folderChat) {
            // Chat values take precedence; folder chat fills in what the chat lacks
            val name = chat?.name ?: folderChat?.name ?: return@remember null
            // Only the chat supplies `archived`, so a missing chat means false. A missing `public`
            // or `personal` in both sources aborts the whole state.
            ChatTitleState(
                name = name,
                archived = chat?.archived ?: false,
                public = chat?.public ?: folderChat?.public ?: return@remember null,
                personal = chat?.personal ?: folderChat?.personal ?: return@remember null
            )
        },
        actualSize = DpSize(128.dp, iconSize),
        shine = true,
        modifier = Modifier.fillMaxWidth()
    ) { state ->
        val ic = when {
            // Archived is checked first, so an archived private chat shows only the archived icon.
            state.archived -> ChatIcons.archived
            // Only chats that are neither personal nor public get the private icon. Personal and
            // public chats show no icon.
            !state.personal && !state.public -> ChatIcons.privateChat
            else -> null
        }

        // When `ic` is null, no icon is emitted and the name starts at the row's start edge.
        ic?.let {
            app.ui.chips.VectorIcon(
                it,
                null,
                Modifier
                    .padding(end = 4.dp)
                    .height(iconSize),
                MaterialTheme.colorScheme.onSurface
            )
        }

        Text(
            text = state.name,
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.largeMedium.copy(lineHeightStyle = defaultLineHeightStyle)
        )
    }
}
