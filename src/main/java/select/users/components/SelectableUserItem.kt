/*
 * Renders one person as a row of avatar, name, optional guest badge and a one-line caption, plus a
 * trailing checkbox only when the user is selectable. The parent owns the selection: the row tap
 * and the checkbox both report through onSelectedChanged, and nothing here stores state. Row taps
 * are debounced and disabled for non-selectable users, who get an explanatory caption instead of
 * their contact.
 */
package select.users.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.images.Avatar
import app.ui.buttons.Checkbox
import app.ui.modifiers.debouncedClickable
import com.belbero.model.user.Role
import com.belbero.model.user.select.SelectableUser
import select.users.R

@Composable
internal fun SelectableUserItem(
    user: SelectableUser.User,
    selected: Boolean,
    onSelectedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val isEnabled = user.isSelectable
    // Keyed on selected as well as the callback so the lambda is rebuilt when selection flips;
    // keyed on the callback alone it would keep sending the negation of a stale value.
    val selectionCallback = remember(onSelectedChanged, selected) {
        {
            onSelectedChanged(!selected)
        }
    }
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickable(
                enabled = isEnabled,
                onClick = selectionCallback
            )
            .padding(16.dp, 16.dp, 4.dp, 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(user.user.thumbAvatarImage(), 40.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center
        ) {
            Row(
                // Without a checkbox at the end, keep some space to the edge
                modifier = if (user.isSelectable) Modifier else Modifier.padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight with fill false sizes the name to its own width, so the guest badge sits
                // right after a short name while a long name still ellipsizes to leave room for
                // the badge.
                Text(
                    text = user.user.nameWithStatus(),
                    modifier = Modifier.weight(1f, false),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                if (user.user.companyRole == Role.GUEST) {
                    // Padding before the background spaces the pill from the name, padding after
                    // it pads the text inside, and RoundedCornerShape(50) rounds each corner by
                    // half the height.
                    Text(
                        text = stringResource(R.string.caption_guest),
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
                            .padding(horizontal = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            Text(
                text = when {
                    // A non-selectable user that is not preselected gets the used caption, and one
                    // that is preselected gets the selected caption; every selectable row shows
                    // the contact.
                    !user.isSelectable && !user.isSelected -> stringResource(R.string.caption_used)
                    !user.isSelectable && user.isSelected -> stringResource(R.string.caption_selected)
                    else -> user.user.contact(LocalContext.current)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (user.isSelectable) {
            Checkbox(
                checked = selected || user.isSelected,
                onCheckedChange = onSelectedChanged
            )
        }
    }
}
