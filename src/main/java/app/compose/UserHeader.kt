/*
 * Draws a clickable header bar showing the avatar with an online indicator, the name from
 * headerState and a fixed subtitle. The header data is read from the State inside the Surface
 * content, so a new HeaderData recomposes that content.
 */
package app.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.images.Avatar
import app.images.onlineIndicator
import app.ui.modifiers.debouncedClickable
import settings.menu.MenuStrings
import app.compose.modifiers.toolbarDecoration
import ui.theme.titleNormal

@Composable
fun UserHeader(
    headerState: State<HeaderData>, onClick: () -> Unit
) {
    // zIndex 1f draws the surface above siblings in the same layout that keep the default z-index
    // of zero.
    Surface(
        modifier = Modifier
            .toolbarDecoration()
            .debouncedClickable(onClick = onClick)
            .fillMaxWidth()
            .zIndex(1f),
        color = MaterialTheme.colorScheme.surface
    ) {
        val (img, name) = headerState.value
        // The 16 dp padding is applied first and the system bar and display cutout insets are
        // added inside it. The row therefore sits clear of the bars and cutout, while the surface
        // colour still fills the area behind them.
        Row(
            modifier = Modifier
                .padding(16.dp)
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout)),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The online indicator is always shown for this header.
            Avatar(img, 40.dp, Modifier.onlineIndicator(true))
            Column(modifier = Modifier.padding(start = 16.dp)) {
                Text(
                    text = name, style = MaterialTheme.typography.titleNormal
                )
                Text(
                    text = stringResource(MenuStrings.headerSubtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
