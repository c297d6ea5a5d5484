/*
 * Shows the archived_chat string as one centered full-width line of body1 text in the onSurface
 * color, inside 16dp padding.
 */
package qualevo

import app.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ArchivedState() {
    // stringResource resolves the text through the current resources, so it follows the device
    // locale.
    val text = stringResource(R.string.archived_chat)
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = MaterialTheme.colors.onSurface,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.body1
    )
}
