/*
 * Draws a round cancel button for a badge's top-right corner, and draws nothing for any other
 * BadgeAlignment. The clickable and the ripple share one interaction source. This lets the tap
 * area cover the whole box while the ripple is drawn only inside the clipped circle.
 */
package files.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable
import storage.DrawableIds

@Composable
fun TopRightCancelButton(
    cancelOption: BadgeAlignment,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early also gives the smart cast that lets the background below read
    // cancelOption.background.
    if (cancelOption !is BadgeAlignment.TopRight) {
        return
    }
    // It is remembered so that the same source survives recomposition, because presses recorded by
    // the clickable must reach the later indication modifier.
    val interactionSource = remember { MutableInteractionSource() }
    // The clickable comes before the paddings, so the whole 32dp square responds to taps. After
    // 4dp of padding, the badge-coloured circle is 24dp wide, and after 3dp more the surface
    // circle is 18dp, which leaves a 3dp coloured ring.
    Box(
        modifier = modifier
            .size(32.dp)
            .debouncedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(4.dp)
            .background(cancelOption.background, CircleShape)
            .padding(3.dp)
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = CircleShape
            )
            .clip(CircleShape)
            .indication(
                interactionSource = interactionSource,
                indication = ripple()
            ),
        contentAlignment = Alignment.Center
    ) {
        showVectorIcon(
            iconRes = DrawableIds.cancelIcon,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
