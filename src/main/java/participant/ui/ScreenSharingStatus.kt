/*
 * Draws a one-line status row: a 16 dp icon followed by text naming who is sharing their screen,
 * or a generic text when someone else is sharing. Both icon and text use the theme's onSurface
 * color, and the text is cut with an ellipsis when it is too long.
 */
package participant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.di6.ColorTokens
import app.di6.StringResIds
import app.ui.chips.showVectorIcon
import app.ui.text.AppText

@Composable
fun ScreenSharingStatus(name: String?, otherShares: Boolean = false, modifier: Modifier = Modifier) {
    // otherShares takes priority over name; when it is false and name is null, text stays null and
    // is passed to AppText unchanged.
    val text = if (otherShares) {
        stringResource(StringResIds.ScreenSharingOtherText)
    } else {
        name?.let {
            // The name fills the placeholder in the sharer string resource.
            stringResource(StringResIds.ScreenSharingSomeoneText, it)
        }
    }
    Row(
        modifier = modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 4 dp end padding is applied after size(16.dp), so it comes out of that width: the
        // icon is drawn 12 dp wide with a 4 dp gap before the text.
        showVectorIcon(
            iconRes = ColorTokens.iconRes,
            modifier = Modifier
                .size(16.dp)
                .padding(end = 4.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
        AppText(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
