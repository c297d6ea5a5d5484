/*
 * Holds one shared composable lambda that shows the awake-notifications message as medium body
 * text in the on-surface color, inset 24dp horizontally; as an object property, the same lambda
 * instance serves every caller.
 */
package app.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import settings.menu.MenuStrings

internal object ComposableSingletons{
    /**
     * The ColumnScope receiver means it can only be invoked inside a Column-style content block.
     */
    internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(MenuStrings.awake_notifications_message),
            modifier = Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
