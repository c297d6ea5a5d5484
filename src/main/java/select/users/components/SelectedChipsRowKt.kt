/*
 * Renders the header of the user picker: a chip row of the selected users with editable query
 * text, an optional row that acts on a typed email, and a closing divider. Tapping a chip passes
 * that user to onClick, and the email row is visible only while email is non-null and calls
 * onEmail when tapped.
 */
package select.users.components

import app.images.AvatarChip
import app.ui.modifiers.debouncedClickable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belbero.model.user.select.SelectableUser
import app.ui.chips.ChipsRow
import app.ui.chips.showVectorIcon
import select.users.SelectUsersIcons
import select.users.SelectUsersStrings

@Composable
fun SelectedChipsRow(
    items: Set<SelectableUser>,
    onClick: (SelectableUser) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    email: String?,
    onEmail: (() -> Unit),
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier) {
        Column {
            ChipsRow(
                items = items,
                labelRes = SelectUsersStrings.chips,
                query = query,
                onQueryChange = onQueryChange,
                chip = {
                    AvatarChip(
                        text = it.name,
                        image = it.image,
                        onClick = { onClick(it) }
                    )
                },
            )


            // AnimatedVisibility keeps its content composed during the hide animation, so email
            // can already be null while the row fades out, and the empty-string fallback below
            // covers that moment.
            AnimatedVisibility(visible = email != null) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // debouncedClickable is applied before padding, so the whole padded row across the
                // full width is the tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .debouncedClickable(onClick = { onEmail() })
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    showVectorIcon(SelectUsersIcons.users)

                    // weight(1f) gives the label the width left over after the icon and the 16dp
                    // gap.
                    Text(
                        text = stringResource(SelectUsersStrings.email_button_label, email ?: ""),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }

            // Drawn outside AnimatedVisibility, so this divider ends the header whether or not the
            // email row is shown.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
