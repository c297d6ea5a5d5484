/*
 * Draws up to maxVisible avatars in a horizontal row where each one overlaps the one before it,
 * then an overflow slot after them. Each avatar is rendered by LoadingAvatar, so a null entry
 * appears as a pulsing placeholder. The default overflow slot shows "+N" for the avatars left out.
 */
package app.images

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belbero.model.images.preset.AvatarImage

@Composable
fun AvatarStack(
    avatars: List<AvatarImage?>,
    size: Dp = 24.dp,
    maxVisible: Int = 3,
    borderColor: Color? = MaterialTheme.colorScheme.surface,
    modifier: Modifier = Modifier,
    overflowContent: @Composable () -> Unit = {
        if (avatars.size > maxVisible) {
            // For example, 5 avatars with maxVisible 3 give "+2". The start padding makes up for
            // the negative row spacing, so the text does not sit under the last avatar.
            val remaining = avatars.size - maxVisible
            Text(
                "+$remaining",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = size / 4 + 4.dp)
            )
        }
    },
) {
    // Negative spacing of a quarter of the size makes items overlap: at 24dp, each avatar covers
    // 6dp of its neighbour.
    Row(
        horizontalArrangement = Arrangement.spacedBy(-(size / 4)),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        avatars.take(maxVisible).forEachIndexed { index, image ->
            // Earlier avatars are drawn above the ones that follow them.
            val z = maxVisible / (index + 1f)
            var imageModifier = Modifier.zIndex(z)
            // A null borderColor leaves the avatars without a ring.
            borderColor?.let {
                imageModifier = imageModifier.border(1.dp, borderColor, CircleShape)
            }
            LoadingAvatar(
                image = image,
                size = size,
                modifier = imageModifier,
            )
        }
        // This slot sits in the same Row, so the same negative spacing applies to it as well.
        overflowContent()
    }
}
