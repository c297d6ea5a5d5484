/*
 * Renders the scheduled-messages row: a schedule icon, a title picked by plural rules for the
 * scheduled count, a one-line preview and a close button. Small private dispatch helpers turn
 * every tap into a BelmeRoAction and pass it to the single onScheduledAction callback. Taps ask to
 * edit a draft only when the provider is a SingleCount. Long presses and the close button always
 * send NavigateToAll. The preview text comes from scheduledPreview.
 */
package app.belmero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.R
import app.ui.chips.VectorIcon
import app.ui.compose.LoadingText
import app.compose.utils.IconButton
import app.compose.utils.collectAsNullableState
import app.message.task.CountProvider
import app.phone.Separator
import app.phone.formatWithSeparator
import app.ui.modifiers.debouncedClickable
import com.belbero.draft.Draft
import ui.theme.onSurfacePrimary
import ui.theme.onSurfaceVariantIcon

/**
 * Row for scheduled messages.
 * Displays schedule icon, count-based text, and schedule info.
 */
@Composable
fun ScheduledIndicator(
    scheduledData: CountProvider,
    onScheduledAction: (BelmeRoAction) -> Unit
) {
    // Each recomposition rebuilds these lambdas around the current scheduledData, so clicks act on
    // the provider that was last composed.
    val onDraftClick = {
        dispatchDraftClick(scheduledData, onScheduledAction)
    }
    val onDeleteClick = {
        dispatchDeleteClick(onScheduledAction)
    }
    val onTimeClick = {
        dispatchTimeClick(scheduledData, onScheduledAction)
    }
    val onSendNowClick = {
        dispatchSendNowClick(onScheduledAction)
    }

    // The row carries two debounced click modifiers. With the helpers shown, both taps lead to
    // EditScheduled for a SingleCount, and both long presses lead to NavigateToAll.
    Row(
        modifier = Modifier
            .debouncedClickable(
                onClick = onDraftClick,
                onLongClick = onDeleteClick
            )
            .background(color = MaterialTheme.colorScheme.background)
            .fillMaxWidth()
            .debouncedClickable(
                onClick = onTimeClick,
                onLongClick = onSendNowClick
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Spacer(modifier = Modifier.width(12.dp))
        VectorIcon(
            R.drawable.ic_schedule,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfacePrimary
        )
        Spacer(modifier = Modifier.width(24.dp))

        // Text column with title and preview
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Title text with count
            Text(
                text = pluralStringResource(R.plurals.belmero_scheduled_count, scheduledData.count),
                color = MaterialTheme.colorScheme.onSurfacePrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )

            // Preview text with schedule info
            LoadingText(
                text = scheduledData.scheduledPreview(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
                animated = true
            )
        }

        // Close button
        val onClearClick = {
            dispatchClearClick(onScheduledAction)
        }
        // Clearing dispatches NavigateToAll, the same action the long presses send.
        IconButton(
            icon = R.drawable.ic_close,
            onClick = onClearClick,
            tint = MaterialTheme.colorScheme.onSurfaceVariantIcon
        )
        Spacer(modifier = Modifier.width(4.dp))
    }
}

/**
 * Reads the draft id from the provider's current value, so a Multiple, or a SingleCount whose
 * value is still null, sends nothing.
 */
private fun dispatchDraftClick(
    scheduledData: CountProvider,
    onScheduledAction: (BelmeRoAction) -> Unit
) {
    val draft = (scheduledData as? CountProvider.SingleCount)?.currentValue
    draft?.draftId?.let { onScheduledAction(BelmeRoAction.EditScheduled(it)) }
}

private fun dispatchDeleteClick(onScheduledAction: (BelmeRoAction) -> Unit) {
    onScheduledAction(BelmeRoAction.NavigateToAll)
}

/**
 * Reads draftId straight from the SingleCount instead of from its current draft value.
 */
private fun dispatchTimeClick(
    scheduledData: CountProvider,
    onScheduledAction: (BelmeRoAction) -> Unit
) {
    fun localFun() {
        // This return leaves only localFun, so a Multiple provider ends the click without any
        // action.
        val draftId = (scheduledData as? CountProvider.SingleCount ?: return).draftId
        onScheduledAction(BelmeRoAction.EditScheduled(draftId))
    }

    localFun()
}

/**
 * Sends the same NavigateToAll as dispatchDeleteClick, and the action does not depend on
 * scheduledData.
 */
private fun dispatchSendNowClick(onScheduledAction: (BelmeRoAction) -> Unit) {
    onScheduledAction(BelmeRoAction.NavigateToAll)
}

private fun dispatchClearClick(onScheduledAction: (BelmeRoAction) -> Unit) {
    onScheduledAction(BelmeRoAction.NavigateToAll)
}

/**
 * Preview line: the message count, or the next send time of a single draft
 * (null while the draft or its time is not known).
 */
@Composable
fun CountProvider.scheduledPreview(): String? {
    // The when has no else branch, so Multiple and SingleCount between them cover every
    // CountProvider.
    return when (this) {
        is CountProvider.Multiple -> {
            // The count is both the plural quantity and the format argument: with a count of 3,
            // the plural form for 3 is chosen and 3 is put into it.
            pluralStringResource(
                R.plurals.belmero_scheduled_many,
                count, count
            )
        }

        is CountProvider.SingleCount -> {
            // Reading the draft as state makes the preview recompose when the draft arrives or
            // changes.
            val draft = collectAsNullableState()
                .value

            if (draft == null) {
                null
            } else {
                val context = LocalContext.current

                // Keyed on context and draft, so the send time is formatted again only when either
                // one changes. A draft without nextSendAt yields null.
                remember(context, draft) {
                    draft.nextSendAt?.formatWithSeparator(
                        context,
                        true,
                        false,
                        Separator.IN
                    )
                }
            }
        }
    }
}
