/*
 * Draws one tappable action row and a section title for the sheet. A tap on a row goes through
 * onItemClick, which runs the item's callback before onDismiss, so the action fires while the
 * sheet is still open. The emphasized flag switches both composables to titleMedium, and for the
 * title it also adds top padding.
 */
package ui.bottomsheet.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable
import ui.theme.titleNormal
import ui.bottomsheet.actions.ActionSheetItem.ActionItem

// Runs the item's action, then closes the sheet.
private fun onItemClick(
    unit: ActionItem, onDismiss: () -> Unit,
) {
    // If onClick throws, onDismiss is never reached and the sheet stays open.
    unit.onClick()
    onDismiss()
}

@Composable
fun ActionItem(unit: ActionItem, emphasized: Boolean = false, onDismiss: () -> Unit,) {
    // The click modifier comes before padding, so the tappable area includes the 16dp and 14dp
    // margins.
    Row(
        modifier = Modifier
            .debouncedClickable{ onItemClick(unit, onDismiss)}
            .fillMaxWidth()
            .padding(
                start = 16.dp, end = 16.dp, top = 14.dp, bottom = 14.dp
            ), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the text column sit 16dp apart because of the row's spacedBy arrangement.
        showVectorIcon(unit.iconRes)

        Column(
            horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            val style = if (emphasized) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.titleNormal
            }

            // The title is cut to one line with an ellipsis, while the secondary text below may
            // wrap.
            Text(
                stringResource(unit.titleRes),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style
            )

            // A textRes of 0 is the builder's default and not a valid resource id, so the second
            // line is skipped rather than passed to stringResource.
            if (unit.textRes != 0) {
                Text(
                    stringResource(unit.textRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // The weighted spacer takes the leftover width, keeping the icon and text packed at the
        // start.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun ActionsTitle(title: String, emphasized: Boolean = false) {
    // The row height is fixed at 52dp whatever the text style.
    val baseModifier = Modifier
        .height(52.dp)
        .fillMaxWidth()
        .padding(horizontal = 16.dp)

    val resultModifier = if (emphasized) {
        // This padding falls inside the fixed 52dp height, so an emphasized title gets a 44dp
        // content area pushed down by 8dp.
        baseModifier.padding(top = 8.dp)
    } else baseModifier

    Row(
        modifier = resultModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Non-emphasized titles use bodyMedium, a smaller style than rows' titleNormal.
        val style = if (emphasized) {
            MaterialTheme.typography.titleMedium
        } else {
            MaterialTheme.typography.bodyMedium
        }
        Text(
            title,
            modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style
        )
    }
}
