/*
 * Draws a vertical stack of icon, title and description, centred horizontally with 8 dp between
 * items. One contentColor tints the icon and colours both texts, so a caller sets the look of an
 * empty or error state with a single value. The title comes as a resource id, while the
 * description is a ready string.
 */
package app.calls.users

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon

/** A centred icon, title and description in one colour, for an empty or failed list. */
@Composable
fun EmptyOrErrorState(
    @DrawableRes icon: Int,
    @StringRes title: Int,
    description: String,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        showVectorIcon(icon, tint = contentColor)
        Text(stringResource(title), color = contentColor, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // Centred text alignment keeps every line of a wrapped description centred, not only the
        // block as a whole.
        Text(description, color = contentColor, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
