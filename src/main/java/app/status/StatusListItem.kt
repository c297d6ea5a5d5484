/*
 * Draws one row of the status template list: an emoji, then a title and a duration label, then an
 * optional delete icon. The composable extends LazyItemScope and must be called from inside a lazy
 * list item. A tap anywhere on the row calls onFill. The delete icon calls onDelete.
 */
package app.status

import app.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.utils.IconButton
import com.belbero.model.user.status.UserStatusTemplate
import com.belbero.model.user.status.UserStatusDuration

@Composable
internal fun LazyItemScope.StatusListItem(
    template: UserStatusTemplate,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onFill: () -> Unit,
) {
    val density = LocalDensity.current
    // animateItem needs LazyItemScope, which is why this is an extension; it animates the row when
    // items are added, removed or reordered.
    val itemModifier = Modifier.animateItem().fillMaxWidth()
    // clickable comes before height, so the whole 64dp row is the touch target.
    val rowModifier = itemModifier
        .clickable { onFill.invoke() }
        .height(64.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Horizontal padding of 16dp on each side keeps the emoji apart from the row edge and from
        // the title.
        Text(
            text = template.emoji,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp),
            fontSize = with(density) { 22.sp.toDp().toSp() },
        )
        // weight(1F) lets the text column take all leftover width, which pushes the delete icon to
        // the row's end.
        Column(modifier = Modifier.weight(1F)) {
            Text(
                text = template.title,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (template.duration != UserStatusDuration.CUSTOM) {
                Text(
                    text = stringResource(template.duration.titleRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = stringResource(template.duration.titleRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // When canDelete is false no icon is drawn, and the text column then extends to the row's
        // end edge.
        if (canDelete) {
            IconButton(
                icon = R.drawable.ic_delete,
                onClick = onDelete,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
