/*
 * Renders one user search result as a clickable row with an avatar, a name line and a description
 * line. The name line carries a role badge and a label for the user's own entry, and the
 * description depends on the user's status. The user is collected from the key as nullable state.
 * Until it arrives, the name falls back to the key's own name, and the avatar and description
 * receive null. Private helpers choose the name colour and build the description by branching on
 * the user's status checks.
 */
package app.chat5

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.sync.SyncKey
import app.images.LoadingAvatar
import app.ui.compose.LoadingText
import app.ui.designsystem.SpecialRoleBadge
import androidx.compose.foundation.clickable
import app.compose.utils.collectAsNullableState
import components.search.userIdLocal
import app.res.R
import com.belbero.model.user.User

@Composable
fun UserItem(
    searchable: SyncKey.UserSyncKey,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This is null until loaded, and every use below tolerates null.
    val user by searchable.userTask.collectAsNullableState()

    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {

        LoadingAvatar(user?.thumbAvatarImage(), 24.dp)
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize without
                // stretching a short one, which keeps the badge and label right beside it. Before
                // the user loads, the text falls back to searchable.name.
                Text(
                    text = user?.nameWithStatus() ?: searchable.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = user.userColor(),
                    modifier = Modifier.weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The badge appears only for a loaded user and receives the bot and guest flags.
                user?.let {
                    SpecialRoleBadge(it.isBot(), it.isGuest())
                }
                // Marks the signed-in user's own entry.
                if (user?.let { it.id == userIdLocal.current } == true) {
                    // A null user makes the let yield null, which is not == true, so the label
                    // shows only for a loaded user whose id equals userIdLocal.current.
                    Text(
                        text = stringResource(R.string.current_user_label),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1
                    )
                }
            }
            // This receives null while the user is unknown.
            LoadingText(
                text = user?.userDescription(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun User?.userColor(): Color = when {
    // Only a loaded, inactive user is dimmed. A null user gets the normal onSurface colour, so
    // names that are still loading are not greyed.
    this != null && !this.isActive() -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.onSurface
}

@Composable
private fun User?.userDescription(): AnnotatedString? {
    // A null user produces null text rather than an empty string.
    if (this == null) return null
    // The context is read before the builder because the buildAnnotatedString lambda is not
    // composable.
    val context = LocalContext.current
    return buildAnnotatedString {
        // The checks run in order, so an active user never reaches the invited or suspended text.
        // For an active user the handle is set in medium weight, and the job title is added only
        // when it is non-null. For example, nickname ann with no job title gives "@ann".
        if (this@userDescription.isActive()) {
            withStyle(SpanStyle(fontWeight = FontWeight.Medium)) {
                append("@")
                append(this@userDescription.nickname)
            }
            val jobTitle = this@userDescription.jobTitle
            if (jobTitle != null) {
                append(" — ")
                append(jobTitle)
            }
        } else if (this@userDescription.isInvited()) {
            append(context.getString(R.string.user_invited))
        } else if (this@userDescription.isSuspended()) {
            // A user who matches none of the three status checks gets an empty string, not null.
            append(context.getString(R.string.user_suspended))
        }
    }
}
