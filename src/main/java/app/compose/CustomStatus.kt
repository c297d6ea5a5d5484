/*
 * Renders a rounded card for the user's status, read from a Compose State so that changing the
 * value recomposes the card. Tapping anywhere on the card goes through a debounced click to
 * onSelectStatus. AnimatedContent switches between a placeholder, used when the status equals
 * UserStatus.empty, and a detail row for any other status. The slide direction depends on whether
 * the new target is empty. The detail row shows the emoji, the title and an expiry line derived
 * from expiresAt, plus a delete icon that passes the status id to onClearStatus.
 */
package app.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbero.model.user.status.UserStatus
import org.joda.time.DateTime
import org.joda.time.Days
import app.ui.modifiers.debouncedClickable
import app.ui.modifiers.unboundedClickable
import ui.theme.icon
import ui.theme.subtleShadow
import app.ui.chips.showVectorIcon
import settings.menu.Icons
import settings.menu.MenuStrings

@Composable
internal fun CustomStatus(
    statusState: State<UserStatus>,
    onSelectStatus: () -> Unit,
    onClearStatus: (Long) -> Unit
) {
    // The shadow uses the same 48dp rounded shape as the Surface, so its outline follows the
    // rounded corners.
    Surface(
        modifier = Modifier
                .padding(16.dp)
                .subtleShadow(RoundedCornerShape(48.dp))
                .fillMaxWidth(),
        shape = RoundedCornerShape(48.dp),
        color = MaterialTheme.colorScheme.surface
    ) {

        // The click modifier comes before the padding, so the 16dp padding is part of the tappable
        // area.
        Row(
            modifier = Modifier
                .debouncedClickable { onSelectStatus() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AnimatedContent(
                targetState = statusState.value,
                transitionSpec = {
                    if (targetState == UserStatus.empty) {
                        // Moving to empty: the new content fades in from the left (offset minus
                        // its full width) while the old one fades out to the right, both over
                        // 400ms.
                        fadeIn(animationSpec = tween(400)) + slideInHorizontally(animationSpec = tween(400)) { -it } togetherWith fadeOut(
                            animationSpec = tween(400)
                        ) + slideOutHorizontally(animationSpec = tween(400)) { it }
                    } else {
                        // Moving to any non-empty status, including from one status to another,
                        // mirrors the direction: the new content enters from the right and the old
                        // content leaves to the left.
                        fadeIn(animationSpec = tween(400)) + slideInHorizontally(animationSpec = tween(400)) { it } togetherWith fadeOut(
                            animationSpec = tween(400)
                        ) + slideOutHorizontally(animationSpec = tween(400)) { -it }
                    }
                },
                label = ""
            ) { currentStatus ->
                if (currentStatus == UserStatus.empty) {
                    NoStatus()
                } else {
                    SelectedStatus(
                        status = currentStatus,
                        onClearStatus = onClearStatus
                    )
                }
            }
        }
    }
}

@Composable
private fun NoStatus() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        showVectorIcon(
            iconRes = Icons.add_reaction,
            modifier = Modifier.size(24.dp)
        )
        Text(
            text = stringResource(MenuStrings.no_status_label),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.titleSmall
        )
    }
}

@Composable
private fun SelectedStatus(
    status: UserStatus,
    onClearStatus: (Long) -> Unit
) {
    val density = LocalDensity.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = status.emoji,
            fontSize = with(density) { 22.sp.toDp().toSp() }
        )
        // weight(1f) gives the text column all the leftover width, which pushes the delete icon to
        // the end of the row.
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1.0f)
        ) {
            Text(
                text = status.title,
                style = MaterialTheme.typography.titleSmall
            )
            // Copying the property into a local lets the null check smart-cast it for the later
            // branches.
            val expiresAt = status.expiresAt
            Text(
                text = when {
                    expiresAt == null -> stringResource(MenuStrings.status_no_expiry)
                    // daysBetween counts whole 24-hour periods, not calendar days, and
                    // DateTime.now() is read again in each branch. For example, at 10:00 an expiry
                    // at 09:00 the next day is 23 hours away, which gives 0, so only the time is
                    // shown.
                    Days.daysBetween(DateTime.now(), expiresAt).days == 0 ->
                        stringResource(
                            MenuStrings.status_expires_at,
                            expiresAt.toString("HH:mm")
                        )

                    // A result of 1 covers 24 to under 48 hours ahead. Two or more days ahead
                    // falls through to the dated form, and so does a past expiry, whose count is
                    // negative.
                    Days.daysBetween(DateTime.now(), expiresAt).days == 1 ->
                        stringResource(MenuStrings.status_expires_tomorrow)

                    else -> stringResource(
                        MenuStrings.status_expires_at,
                        expiresAt.toString("dd.MM.yyyy")
                    )
                },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        showVectorIcon(
            iconRes = Icons.delete,
            tint = MaterialTheme.colorScheme.icon,
            modifier = remember(status) {
                Modifier
                    .padding(start = 16.dp)
                    .size(24.dp)
                    .unboundedClickable { onClearStatus(status.id) }
            }
        )
    }
}
