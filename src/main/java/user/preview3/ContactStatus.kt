/*
 * Renders a user's formatted status as one centred, full-width line in the surface's content
 * colour.
 */
package user.preview3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.belbero.model.user.User

/** The user's status line under their name on the preview card. */
@Composable
fun ContactStatus(user: User) {
    // When the status is null, the composable returns before emitting Text, so no empty line takes
    // up space under the name.
    val status = user.status?.format() ?: return
    Text(
        text = status,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}
