/*
 * Renders a grouped, settings-style menu from the current Menu2 state. Each group becomes a
 * surface-coloured container holding a header and a column of rows. Tapping a row reports that
 * item's type to the caller's onClick. OthersMenu reads menuState.value while composing, so a new
 * Menu2 redraws the menu. GroupHeader and MenuItem are private pieces that only draw and forward
 * clicks, and dividers and spacing depend on each item's and group's position in its list.
 */
package app.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import settings.menu.Menu2
import settings.menu.MenuItemType
import app.ui.chips.showVectorIcon
import app.ui.decoration.groupContainer
import app.ui.modifiers.debouncedClickable

@Composable
private fun GroupHeader(headerRes: Int) {
    Text(
        text = stringResource(headerRes),
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Draws one clickable row that starts with the item's icon and title, followed by an optional
 * caption and warning icon, with an optional divider below it.
 */
@Composable
private fun MenuItem(
    iconRes: Int,
    titleRes: Int,
    warningIcon: Int? = null,
    caption: String? = null,
    divider: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .debouncedClickable(onClick = onClick)
            .padding(16.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        showVectorIcon(iconRes)
        // weight(1f) lets the title take all the width left after the icon, so the caption and
        // warning icon are pushed to the row's end.
        Text(
            text = stringResource(titleRes),
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )

        if (caption != null) {
            Text(
                modifier = Modifier
                    .padding(start = 8.dp),
                text = caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        if (warningIcon != null) {
            // Unlike the leading icon, the warning icon is given Color.Unspecified as its tint
            // rather than showVectorIcon's default.
            showVectorIcon(iconRes = warningIcon, tint = Color.Unspecified)
        }
    }

    // The divider is indented 56.dp from the start of the row, so it doesn't reach the container's
    // leading edge.
    if (divider) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
            modifier = Modifier
                .padding(start = 56.dp)
        )
    }
}

@Composable
fun OthersMenu(menuState: State<Menu2>, onClick: (MenuItemType) -> Unit) {
    menuState.value.groups.forEachIndexed { i, group ->
        Box(
            Modifier
                .fillMaxWidth()
                .groupContainer()
                .background(color = MaterialTheme.colorScheme.surface),
        ) {
            Column {
                GroupHeader(group.headerRes)

                // key(item.type) ties each row's composition to its item type rather than its
                // position, so reordered or inserted items keep their own row state.
                group.items.forEachIndexed { j, item ->
                    key(item.type) {
                        // Only the last row of a group gets no divider. With 3 items, j = 0 and 1
                        // draw one and j = 2 does not, so no line sits against the container's
                        // bottom edge.
                        MenuItem(
                            iconRes = item.iconRes,
                            titleRes = item.titleRes,
                            warningIcon = item.warningIcon,
                            caption = item.caption,
                            divider = j != group.items.size - 1,
                            onClick = {
                                onClick(item.type)
                            },
                        )
                    }
                }
            }
        }

        // The last group gets 16.dp of space below it and the others 8.dp. With 2 groups, i = 0
        // gives 8.dp and i = 1 gives 16.dp.
        Spacer(modifier = Modifier.height(if (i == menuState.value.groups.size - 1) 16.dp else 8.dp))
    }
}
