/*
 * Draws one tappable bottom-sheet row: a 24 dp icon followed by a string-resource label in
 * bodyLarge, with an inset divider below unless hideDivider is true.
 */
package app.ui.bottomsheet2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable

/**
 * List item in a BottomSheet, optionally provided with divider
 */
@Composable
fun SheetActionItem(
    iconRes: Int,
    textRes: Int,
    modifier: Modifier = Modifier,
    hideDivider: Boolean = false,
    onClick: () -> Unit
) {
    // The click modifier comes before padding, so the 16 dp padding is part of the tappable area.
    Row(
        modifier = modifier
            .debouncedClickable(onClick = onClick)
            .padding(16.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        showVectorIcon(
            iconRes,
            modifier = Modifier.size(24.dp)
        )
        Text(
            text = stringResource(textRes),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    // The 56 dp start inset is 16 dp row padding plus the 24 dp icon plus 16 dp text padding, so
    // the divider starts exactly under the label.
    if (!hideDivider) HorizontalDivider(Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.outlineVariant)
}
