/*
 * Renders one participant row from a UserTask. The task is collected into a nullable State, and
 * each child reads the current user through the private userOf extension, so the row recomposes
 * whenever that value changes. An avatar sits beside a column holding a one-line name with status
 * and a one-line subtitle, and each of them is handed null while no user is present.
 */
package users.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.utils.collectAsNullableState
import app.images.LoadingAvatar
import app.ui.compose.LoadingText
import com.belbero.model.user.User
import loaders.chat.UserTask

@Composable
fun ParticipantItem(
    userTask: UserTask,
    modifier: Modifier = Modifier,
) {
    // Every userOf() call below reads this State's value during composition, which is what makes
    // the row recompose when the task produces a new user.
    val userState = userTask.collectAsNullableState()
    // Prefer a non-blank job title, otherwise show the nickname
    val subtitle = remember(userState.userOf()) {
        // The remember key is the user itself, so the subtitle is recomputed only when an unequal
        // user arrives; a job title of "  " fails the takeIf and the nickname is shown instead,
        // and with no user both sides are null.
        userState.userOf()?.jobTitle.takeIf { it.isNullOrBlank().not() }
            ?: userState.userOf()?.nickname
    }
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LoadingAvatar(
            image = userState.userOf()?.avatarImage(),
            size = 40.dp,
            false,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LoadingText(
                text = userState.userOf()?.nameWithStatus(),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            LoadingText(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Only shortens reads of the state's value; it adds no logic of its own.
 */
private fun State<User?>.userOf(): User? = this.value
