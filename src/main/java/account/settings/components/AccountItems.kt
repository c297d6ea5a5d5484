/*
 * Two account-settings rows drawn on shadowed surfaces: one shows the sign-in email under its
 * label, the other is text in the theme's error colour that runs the logout callback when tapped.
 */
package account.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.ui.modifiers.debouncedClickable
import ui.theme.subtleShadow

/**
 * The account's sign-in email under its label.
 */
@Composable
fun AccountEmail(email: String?, modifier: Modifier = Modifier.fillMaxWidth()) {
    // subtleShadow is added to the caller's modifier, so a caller that passes its own modifier
    // keeps the shadow but drops the default fillMaxWidth.
    Surface(modifier = modifier.subtleShadow()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.account_email_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null email shows as an empty line under the label.
            Text(
                text = email.orEmpty(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * The row that starts logging out of the account.
 */
@Composable
fun LogoutButton(navigateToLogout: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    Surface(modifier = modifier.subtleShadow()) {
        // The click modifier comes before the padding, so the whole padded area takes taps, not
        // only the glyphs of the text.
        Text(
            text = stringResource(R.string.logout),
            modifier = Modifier.debouncedClickable(onClick = navigateToLogout).padding(16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
