/*
 * Renders one selectable option as a row with the option's text, an optional description under it,
 * and a trailing slot the caller fills through endItem. The whole row is one rounded click target
 * that calls onSelect through a debounced click handler, and only while enabled is true.
 */
package app.forms.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ui.modifiers.debouncedClickable
import com.belbero.model.form.blocks.options.SelectableOption

@Composable
fun SelectableOptionItem(
    option: SelectableOption,
    onSelect: () -> Unit,
    enabled: Boolean,
    endItem: @Composable RowScope.() -> Unit,
) {
    // The clip comes before the clickable so the press feedback stays inside the 8dp rounded
    // shape. The padding comes after it, so the padded area is still part of the touch target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .debouncedClickable(enabled = enabled, onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = if (option.description != null) {
            Alignment.Top
        } else {
            Alignment.CenterVertically
        },
    ) {
        // weight(1f) gives the text column all the width endItem leaves free. The 24dp minimum
        // height with centred arrangement keeps a one-line label vertically centred.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 24.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        ) {
            Text(
                text = option.text,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Copying the value into a local val lets the null check smart-cast it to a non-null
            // String for Text.
            val description = option.description
            if (description != null) {
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // endItem runs in RowScope, so the caller can use row modifiers such as align or weight.
        endItem()
    }
}
