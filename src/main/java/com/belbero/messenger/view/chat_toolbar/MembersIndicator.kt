/*
 * Shows a rounded, bordered, clickable chip that holds up to three member thumbnails in an
 * AvatarStack, with the total member count to their right. The avatar list is rebuilt only when
 * members changes, and a null members draws no count. The same interaction source goes to
 * debouncedClickable and pressEffect, so the press effect can react to presses from that click
 * handler.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.images.AvatarStack
import effects.pressEffect
import app.message.task.MembersData
import app.ui.modifiers.debouncedClickable
import theme.textTheme

/**
 * The border, the clip and the press effect all use this shape, so they follow the same 16 dp
 * corners.
 */
private val avatarShape = RoundedCornerShape(16.dp)

@Composable
fun MembersIndicator(members: MembersData?, onClick: () -> Unit) {

    val interactionSource = remember { MutableInteractionSource() }

    Box(
        Modifier
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), avatarShape)
            .clip(avatarShape)
            .debouncedClickable(interactionSource = interactionSource, onClick = onClick)
            .pressEffect(interactionSource, avatarShape)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {

        // Without member data, three empty avatar slots are shown.
        val avatars = remember(members) {
            // A preview of five members gives the first three thumbnails, and a preview of one
            // gives a single avatar that is not padded out to three.
            members?.preview
                ?.take(3)
                ?.map { it.thumbAvatarImage() }
                ?: listOf(null, null, null)
        }

        AvatarStack(avatars, 20.dp) {
            if (members != null) {
                Text(
                    members.total.toString(),
                    Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.textTheme,
                )
            }
        }
    }
}
