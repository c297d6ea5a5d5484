/*
 * Draws a full-width, clickable strip with a muted-notifications icon and the chat-hidden label
 * centred side by side, and sends taps to the caller's onClick through debouncedClickable.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.chips.VectorIcon
import app.ui.modifiers.debouncedClickable
import res.R

@Composable
fun ChatHiddenBanner(onClick: () -> Unit) {

    // Padding comes last in the modifier chain, so both the click area and the surfaceVariant
    // background cover the full width and the 8 dp vertical padding, not only the icon and text.
    Row(
        Modifier
            .fillMaxWidth()
            .debouncedClickable(onClick = onClick)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VectorIcon(
            iconId = R.drawable.ic_notifications_off,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )

        // This fixed 8 dp gap sits between the icon and the label, and Arrangement.Center keeps
        // the two centred as one group.
        Spacer(Modifier.width(8.dp))

        Text(
            stringResource(R.string.chat_hidden),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
