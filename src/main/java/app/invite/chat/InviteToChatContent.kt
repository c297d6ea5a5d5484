/*
 * Renders the invite-to-chat form: a top bar, the invited emails, three access-role options and a
 * continue button, with everything below the bar in one scrollable column. The composable keeps no
 * state of its own. The selected role comes in as a parameter, and each option reports a tap
 * through onRoleChange, so the selection only moves once the caller stores the new role and
 * recomposes. Navigation and continue taps go straight to the caller's callbacks.
 */
package app.invite.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.belbero.model.user.Role
import employees.R
import app.ui.compose.SimpleAppbar
import app.ui.buttons.FilledButton
import app.compose.utils.ListBottomSpacer

@Composable
fun InviteToChatContent(
    emails: List<String>,
    role: Role,
    onRoleChange: (Role) -> Unit,
    onNavigation: () -> Unit,
    onContinue: () -> Unit,
) {
    Column {
        SimpleAppbar(stringResource(R.string.invite_to_chat_title), onNavigationClick = onNavigation)

        // Only this inner column scrolls, so the app bar above it in the outer column stays fixed.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text(
                text = stringResource(R.string.invite_to_chat_invited_subtitle),
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )

            // Each email gets its own text row in list order; an empty list shows the subtitle
            // with no rows beneath it.
            emails.forEach { email ->
                Text(
                    text = email,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Text(
                text = stringResource(R.string.invite_to_chat_access_subtitle),
                modifier = Modifier.padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )

            val userTitle = stringResource(R.string.invite_to_chat_access_user_title)
            // Each option is checked by comparing it with the current role, so exactly one is
            // checked for USER, MULTIGUEST or GUEST and none for any other value; this option
            // passes null because it has no subtitle.
            RadioItem(userTitle, null, role == Role.USER, { onRoleChange(Role.USER) })

            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            val multiguestTitle = stringResource(R.string.invite_to_chat_access_multiguest_title)
            val multiguestSubtitle = stringResource(R.string.invite_to_chat_access_multiguest_subtitle)
            RadioItem(multiguestTitle, multiguestSubtitle, role == Role.MULTIGUEST, { onRoleChange(Role.MULTIGUEST) })

            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            val guestTitle = stringResource(R.string.invite_to_chat_access_guest_title)
            val guestSubtitle = stringResource(R.string.invite_to_chat_access_guest_subtitle)
            RadioItem(guestTitle, guestSubtitle, role == Role.GUEST, { onRoleChange(Role.GUEST) })

            // No role is handed to onContinue, so the caller must read the selection from the same
            // state it passes in as role.
            FilledButton(
                text = stringResource(R.string.invite_to_chat_action),
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp),
            )

            ListBottomSpacer()
        }
    }
}
