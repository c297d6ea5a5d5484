/*
 * Shows a single-line, pill-shaped label with the bot or guest text on the primary container
 * color.
 */
package app.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.resources.R

/**
 * The default padding is horizontal only, so the badge's height follows the text style's line
 * height.
 */
@Composable
fun SpecialRoleBadge(
    isBot: Boolean = false,
    isGuest: Boolean = false,
    modifier: Modifier = Modifier,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurfaceVariant,
    style: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.labelSmall,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp),
) {
    // Bot wins when both flags are set. With neither flag, nothing is drawn and the modifier
    // goes unused.
    val textRes = when {
        isBot -> R.string.bot
        isGuest -> R.string.guest
        else -> null
    }
    if (textRes != null) {
        // RoundedCornerShape(50) rounds each corner by 50 percent, giving fully round ends.
        // Background is applied before padding, so the fill covers the padded area, and maxLines =
        // 1 keeps the pill on one line.
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(textRes),
            modifier = modifier
                .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(50))
                .padding(contentPadding),
            color = color,
            maxLines = 1,
            style = style,
        )
    }
}
