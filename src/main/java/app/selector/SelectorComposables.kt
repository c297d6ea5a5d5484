/*
 * Draws a themed single-choice list: SelectorContent shows a title and then one SelectorItem row
 * for each item. A row is marked as chosen when its item equals selected. Tapping a row or its
 * radio button sends that item to onItemSelect. These composables do not store the choice, so the
 * caller must pass the new value back in as selected. Row labels come from the string resource ID
 * that titleResId returns for each item.
 */
package app.selector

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import app.ui.buttons.RadioButton
import app.ui.modifiers.debouncedClickable
import kotlinx.collections.immutable.ImmutableList
import ui.theme.AppTheme

@Composable
fun <T> SelectorContent(
    selectorTitle: String,
    items: ImmutableList<T>,
    selected: T?,
    titleResId: (item: T) -> Int,
    onItemSelect: (T) -> Unit,
) {
    AppTheme {
        Column(
            Modifier.background(MaterialTheme.colorScheme.surface),
        ) {
            Text(
                text = selectorTitle,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )

            // Rows follow the order of items; a null selected marks no row unless items contains
            // null.
            items.forEach { item ->
                SelectorItem(
                    item = item,
                    selected = selected == item,
                    titleResId = titleResId,
                    onItemSelect = onItemSelect,
                )
            }

            ListBottomSpacer(12.dp)
        }
    }
}

@Composable
fun <T> SelectorItem(
    item: T,
    selected: Boolean,
    titleResId: (item: T) -> Int,
    onItemSelect: (T) -> Unit,
) {
    // Clickable comes before padding, so the whole padded row responds to taps, not just the text.
    Row(
        Modifier
            .debouncedClickable { onItemSelect(item) }
            .padding(16.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button uses the same callback as the row, so both tap targets report the same
        // item.
        RadioButton(
            selected = selected,
            onClick = { onItemSelect(item) },
            Modifier.size(24.dp)
        )

        Spacer(Modifier.width(16.dp))

        // titleResId must return a valid string resource ID, because stringResource looks it up
        // directly.
        Text(
            text = stringResource(titleResId(item)),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
