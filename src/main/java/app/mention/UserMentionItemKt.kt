/*
 * Draws one row for a user mention: an avatar with an online indicator, a name, a status emoji, a
 * bot or guest badge, an @nickname, and a closing "not a member" label. The user and the online
 * flag are collected as two separate nullable states on the task. Until the user loads, the name
 * and nickname fall back to values on task.mention. A weighted inner row takes the width left
 * after the avatar and the label, and the emoji and badge slots slide in from above only when
 * their content key flips.
 */
package app.mention

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.images.onlineIndicator
import app.images.LoadingAvatar
import app.ui.designsystem.SpecialRoleBadge
import app.message.task.UserMentionItem
import app.R
import app.compose.utils.collectAsNullableState

@Composable
fun UserMentionItem(
    task: UserMentionItem,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .height(intrinsicSize = IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val userState = task.collectAsNullableState()
        // This comes from task.onlineTask, not from the user, so the indicator can update on its
        // own schedule.
        val onlineState = task.onlineTask.collectAsNullableState()
        val user by userState
        val avatarImage = user?.thumbAvatarImage()
        val isOnline by onlineState

        // A null online value, as before the first emission, counts as offline and leaves the
        // indicator off.
        LoadingAvatar(
            image = avatarImage,
            size = 24.dp,
            modifier = Modifier
                .onlineIndicator(enabled = isOnline ?: false)
        )

        Spacer(modifier = Modifier.width(16.dp))

        // With weight 1 this row takes the leftover width, so a long name ellipsizes here instead
        // of pushing the member label out of view.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val displayName = user?.displayName ?: task.mention.snippet
            Text(
                text = displayName,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The key only records whether the emoji is empty, so a change from one emoji to
            // another swaps without sliding. New content enters from half its own height above
            // (-height / 2), with no exit animation, and is clipped while the size changes.
            AnimatedContent(
                targetState = user,
                transitionSpec = {
                    (slideInVertically { height -> -height / 2 } togetherWith ExitTransition.None)
                        .using(
                            SizeTransform(clip = true)
                        )
                },
                label = "SpecialRoleBadge",
                contentKey = { it?.status?.emoji.isNullOrEmpty() }
            ) {
                MentionEmoji(it?.status?.emoji)
            }

            // The animation runs only when the loaded user's bot-or-guest flag flips. The branch
            // inside decides what to show from task.isBot and the user's guest flag.
            AnimatedContent(
                targetState = user,
                transitionSpec = {
                    (slideInVertically { height -> -height / 2 } togetherWith ExitTransition.None)
                        .using(
                            SizeTransform(clip = true)
                        )
                },
                label = "SpecialRoleBadge",
                contentKey = { it?.isBot() == true || it?.isGuest() == true }
            ) { mentionedUser ->
                if (task.isBot || mentionedUser?.isGuest() == true) {
                    Row(
                       verticalAlignment = Alignment.CenterVertically
                    ) {
                        // fillMaxHeight resolves to the outer row's intrinsic-minimum height, and
                        // the 4dp width separates the badge from the text before it.
                        Spacer(modifier = Modifier.fillMaxHeight().width(4.dp))
                        SpecialRoleBadge(
                            isBot = task.isBot,
                            isGuest = mentionedUser?.isGuest() == true,
                            color = MaterialTheme.colorScheme.primary,
                            contentPadding = PaddingValues(
                                horizontal = 6.dp,
                                vertical = 2.dp
                            )
                        )
                    }
                } else {
                    // Without a badge, the slot still leaves the same 4dp gap.
                    Spacer(modifier = Modifier.fillMaxHeight().width(4.dp))
                }
            }

            // For example, the nickname "alex" is shown as "@alex". Nothing is shown when the
            // nickname is null or empty, and nothing is shown for bots.
            val mentionNickname = user?.nickname ?: task.mention.nickname
            if (!mentionNickname.isNullOrEmpty() && !task.isBot) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "@" + mentionNickname,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        // The label sits outside the weighted row, so it keeps its own width at the end. It clips
        // rather than ellipsizes if space runs short.
        if (!task.mention.isMember) {
            Text(
                text = stringResource(R.string.not_a_member),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Clip,
                maxLines = 1
            )
        }
    }
}
