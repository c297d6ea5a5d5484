/*
 * Renders a vertical list of tappable menu rows from a list of item descriptions. Each row shows
 * an icon, a title from a string resource, an optional caption at the end and an optional inset
 * divider below. AppMenuList only maps each item's fields onto MenuItem, which can also be called
 * on its own.
 */
package aboutapp.ui.components

import app.di3.AboutItemData
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable

@Composable
fun AppMenuList(
    menuItems: List<AboutItemData>,
    modifier: Modifier = Modifier
) {
    // Rows are placed top to bottom in list order, and an empty list yields an empty column.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        menuItems.forEach { item ->
            MenuItem(
                iconRes = item.iconRes,
                titleRes = item.titleRes,
                caption = item.caption,
                withDivider = item.withDivider,
                onClick = item.onClick
            )
        }
    }
}

/**
 * Emits the row and its divider as two siblings, so the caller's layout decides how they are
 * arranged.
 */
@Composable
fun MenuItem(
    @DrawableRes iconRes: Int,
    @androidx.annotation.StringRes titleRes: Int,
    caption: String? = null,
    withDivider: Boolean = true,
    onClick: () -> Unit,
    style: TextStyle = MaterialTheme.typography.bodyLarge
) {
    // The click modifier comes before the size and padding, so the whole 56dp row, padding
    // included, is the touch target. The 16dp padding on each side leaves 24dp of height for the
    // icon and text.
    Row(
        modifier = Modifier
            .debouncedClickable(onClick = onClick)
            .height(56.dp)
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        showVectorIcon(iconRes)
        // weight(1f) gives the title all the space left after the icon and caption, which pushes
        // the caption to the row's end. A long title is limited to that space.
        Text(
            text = stringResource(titleRes),
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            style = style
        )
        // With a null caption nothing is added, and the title fills the row up to its end padding.
        caption?.let {
            Text(
                text = caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Emitted after the Row rather than inside it, so it shows below the row only when the parent
    // stacks children vertically, as AppMenuList's column does. Its 56dp start inset leaves no
    // line on the left side.
    if (withDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
