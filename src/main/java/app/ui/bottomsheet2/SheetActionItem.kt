package app.ui.bottomsheet2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.z_2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chips.showVectorIcon
import k0.h0_2
import modifiers.debouncedClickable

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
    // debouncedClickable comes before padding, so the 16.dp padding is part of the click area.
    Row(
        modifier = E_2.h(
            modifier
                .debouncedClickable(onClick = onClick)
                .padding(16.dp)
        ),
        verticalAlignment = Alignment.i(),
        horizontalArrangement = Arrangement.j()
    ) {
        showVectorIcon(
            iconRes,
            modifier = E_2.r(Modifier, 24.dp)
        )
        Text(
            text = stringResource(textRes),
            modifier = z_2.r(Modifier, 16.dp),
            style = MaterialTheme.typography.a()
        )
    }
    // Drawn after the Row, outside its click area; pass hideDivider = true to leave it out.
    if (!hideDivider) h0_2.a(z_2.r(Modifier, 56.dp), color = MaterialTheme.colorScheme.F())
}
