/*
 * Draws a 40 dp clickable target that holds the caller's content and can show an error-colored
 * badge. The click ripple is unbounded, so it can spread past the 40 dp box. The badge appears
 * only when text is non-null, so an empty string still shows an empty badge.
 */
package calls.components.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BadgedIconButton(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Remembered so the same interaction source, and with it the ripple state, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The size comes after clickable, so the tappable area is the 40 dp box.
    Box(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = ripple(bounded = false),
            onClick = onClick
        ).size(40.dp),
        contentAlignment = Alignment.Center
    ) {
        BadgedBox(
            badge = {
                if (text != null) {
                    // The offset lifts the badge 6 dp above BadgedBox's default badge position.
                    Badge(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                        modifier = Modifier.offset(y = (-6).dp)
                    ) {
                        Text(text)
                    }
                }
            },
            content = { content() }
        )
    }
}
