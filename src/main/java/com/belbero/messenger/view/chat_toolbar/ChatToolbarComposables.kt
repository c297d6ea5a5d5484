/*
 * Provides the pinned toolbar's building blocks: a one-line, plural-aware count of pinned messages
 * and a divider for use inside an AnimatedVisibility block. Each is exposed as a composable lambda
 * value, so callers can pass it straight into a slot.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import app.message.task.PinnedData
import resources.R

object ChatToolbarComposables {

    object ToolbarCountContent {
        @Composable
        fun renderCount(pinned: PinnedData?) {
            // When pinned is null, text stays null and nothing is drawn. Otherwise count both
            // picks the plural form and fills its placeholder, so a count of 3 selects the form
            // for 3 and shows 3.
            val text = pinned?.pinnedCount?.let { count ->
               pluralStringResource(
                    R.plurals.pinned_messages,
                    count,
                    count,
                )
            }
            if (text != null) Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }

    object ToolbarVisibilityContent {
        @Composable
        fun AnimatedVisibilityScope.renderVisibility() {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }

    val titleContent: (@Composable (PinnedData?) -> Unit) =@Composable { pinned -> ToolbarCountContent.renderCount(pinned) }

    /**
     * apply makes ToolbarVisibilityContent the receiver, so its member extension renderVisibility
     * can be called with this lambda's AnimatedVisibilityScope as the extension receiver.
     */
    val visibilityContent: (@Composable AnimatedVisibilityScope.() -> Unit) =@Composable { ToolbarVisibilityContent.apply { renderVisibility() } }
}
