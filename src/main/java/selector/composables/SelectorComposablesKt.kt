/*
 * Draws a titled list with a checkbox on each row inside AppTheme: a title, one SelectorItem per
 * element of items, then a bottom spacer. No selection state is held here. Each row derives
 * selected from selectedItems and reports taps through onItemSelect or onItemDeselect. The
 * checkboxes change only after the caller passes an updated selectedItems.
 */
package selector.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import app.ui.modifiers.debouncedClickable
import app.ui.buttons.Checkbox
import ui.theme.AppTheme
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

@Composable
fun <T> SelectorContent(
    selectorTitle: String,
    items: ImmutableList<T>,
    selectedItems: ImmutableSet<T>,
    titleResId: (T) -> Int,
    onItemSelect: (T) -> Unit,
    onItemDeselect: (T) -> Unit
) {
    AppTheme {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colors.surface),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = selectorTitle,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                style = MaterialTheme.typography.subtitle1,
                color = MaterialTheme.colors.onSurface
            )
            // Rows follow the order of items, and membership uses selectedItems.contains, so T
            // needs consistent equality. A selected value that is absent from items is never
            // shown.
            items.forEach {
                val selection = selectedItems.contains(it)
                SelectorItem(
                    item = it,
                    selected = selection,
                    titleResId = titleResId,
                    onItemSelect = onItemSelect,
                    onItemDeselect = onItemDeselect
                )
            }
            ListBottomSpacer(extraHeight = 12.dp)
        }
    }
}

@Composable
fun <T> SelectorItem(
    item: T,
    selected: Boolean,
    titleResId: (T) -> Int,
    onItemSelect: (T) -> Unit,
    onItemDeselect: (T) -> Unit
) {
    Row(
        modifier = Modifier
            .debouncedClickable {
                // The choice of callback uses the selected value from the last composition, so
                // tapping a selected row calls onItemDeselect and tapping an unselected one calls
                // onItemSelect.
                if (selected) onItemDeselect.invoke(item) else onItemSelect.invoke(item)
            }
            .padding(16.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = item.let(titleResId)),
            style = MaterialTheme.typography.body1
        )
        // The weighted spacer pushes the checkbox to the row's end while keeping at least 16 dp
        // between it and the text.
        Spacer(modifier = Modifier.weight(1f).widthIn(min = 16.dp))
        // The checkbox toggles through the same selected-based rule as the row, but its change
        // goes through onCheckedChange rather than debouncedClickable.
        Checkbox(
            checked = selected,
            onCheckedChange = {
                if (selected) onItemDeselect.invoke(item) else onItemSelect.invoke(item)
            },
            modifier = Modifier.padding(4.dp).size(16.dp)
        )
    }
}
