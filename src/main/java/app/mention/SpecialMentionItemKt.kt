/*
 * Draws one row for a special mention: an icon, the mention text and a short description. The icon
 * and mention text share one colour. The description is picked by mention kind, and for the All
 * kind it also depends on the highlight flag. The caller supplies the row's width, height and
 * click handling through the modifier, and this row adds only horizontal padding.
 */
package app.mention

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbero.model.message.SpecialMention
import app.R
import app.ui.chips.showVectorIcon
import app.message.task.SpecialMentionItem as SpecialMentionTask

/**
 * The highlight flag only changes the description of an All mention. The default modifier gives a
 * row with no click handling or minimum height, which addMentionItems otherwise supplies.
 */
@Composable
fun SpecialMentionItem(
    task: SpecialMentionTask,
    highlight: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon tint and the mention text both use this colour, so changing it recolours both
        // together.
        val mentionColor = MaterialTheme.colorScheme.onSurface
        showVectorIcon(R.drawable.ic_special_mention, tint = mentionColor)

        Spacer(modifier = Modifier.width(16.dp))

        // The mention text is limited to one line and ends with an ellipsis, so a long value
        // cannot push the description out of view.
        Text(
            text = task.specialMention.mention,
            style = MaterialTheme.typography.bodyLarge,
            color = mentionColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.width(8.dp))

        // The when has no else branch, so it must cover every SpecialMention case. Adding a new
        // case will not compile until it gets a description here. The description is clipped
        // rather than ellipsized when space runs out.
        Text(
            text = when (task.specialMention) {
                is SpecialMention.All -> if (highlight) stringResource(R.string.special_mention_all_highlighted) else stringResource(R.string.special_mention_all)
                is SpecialMention.Here -> stringResource(R.string.special_mention_here)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
    }
}
