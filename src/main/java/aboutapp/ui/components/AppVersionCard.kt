/*
 * Lays out the about screen's version block as one centred column: the picture from AnimatedImage
 * on top and the version text below it, in the surface-variant colour.
 */
package aboutapp.ui.components

import aboutapp.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The app's icon and its version, centred under the about screen's toolbar.
 */
@Composable
fun AppVersionCard(appVersion: String) {
    // Full width lets CenterHorizontally centre both children across the screen, and the 24 dp
    // vertical padding spaces the block from its neighbours.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AnimatedImage()
        // appVersion fills the resource's format argument, so the number shown comes from the
        // caller.
        Text(
            text = stringResource(R.string.about_app_version, appVersion),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
