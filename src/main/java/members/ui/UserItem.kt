/*
 * Renders one member row with an avatar and online dot, the display name, a status emoji, a role
 * badge and a last-online line, all driven by values observed from a UserTask. The user and its
 * online flag are each collected as nullable state, and every child reads them null-safely, so the
 * row can be composed before either value is present. The withShadow flag picks between two looks:
 * a shadowed item with end spacing, or a flat item followed by an inset divider.
 */
package members.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.emoji.interaction.EmojiContent
import loaders.chat.UserTask
import app.compose.utils.collectAsNullableState
import app.images.LoadingAvatar
import app.images.onlineIndicator
import app.ui.designsystem.SpecialRoleBadge
import app.ui.layout.lastItemSpacing
import app.ui.compose.LoadingText
import app.ui.modifiers.clipShadow
import com.belbero.model.emoji.Emoji

@Composable fun UserItem(
    userTask: UserTask,
    withShadow: Boolean,
    modifier: Modifier = Modifier,
) {
    val user by userTask.collectAsNullableState()
    // This is a three-way value: null, true or false. The online dot shows only for true, and the
    // last-online line stays null while this is null.
    val isUserOnline by userTask.onlineTask.collectAsNullableState()

    // The caller's modifier comes first in both branches. Spacing and shadow are added only in the
    // shadowed style, and the surface background is appended last either way.
    Column(
        modifier = (if (withShadow) modifier.lastItemSpacing().clipShadow() else modifier)
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LoadingAvatar(
                image = user?.thumbAvatarImage(),
                size = 40.dp,
                modifier = Modifier.onlineIndicator(
                    enabled = isUserOnline == true,
                    size = 10.dp,
                ),
            )

            Spacer(Modifier.width(16.dp))

            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoadingText(
                        text = user?.displayName() ?: "",
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    // Keyed on the status, so a new Emoji is built only when the status changes. A
                    // null user or null status gives a null emoji, and nothing is drawn for it.
                    val emoji = remember(user?.status) {
                        user?.status?.let { userStatus ->
                            Emoji.System(userStatus.emoji, userStatus.emoji)
                        }
                    }

                    // Converts the titleMedium font size from sp to dp at the current density, so
                    // the emoji is drawn at the same size as the name beside it.
                    val fontSize = with(LocalDensity.current) { MaterialTheme.typography.titleMedium.fontSize.toDp() }
                    // Pairing the emoji with the size means a change to either one starts a
                    // transition.
                    AnimatedContent(
                        targetState = emoji to fontSize,
                        content = {
                            if (it.first != null) {
                                // The non-null assertion holds because it.first was checked on the
                                // line above.
                                EmojiContent(it.first!!, it.second)
                            }
                        },
                    )

                    // Only animate when the user appears or disappears.
                    AnimatedContent(
                        targetState = user,
                        contentKey = { it == null },
                        content = {
                            SpecialRoleBadge(
                                isBot = it?.isBot() == true,
                                isGuest = it?.isGuest() == true,
                            )
                        },
                    )
                }

                LoadingText(
                    text = if (user != null && user!!.id >= 0L && isUserOnline != null) {
                        user?.lastOnline(LocalContext.current, isUserOnline == true)
                    } else null,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                    hideWhenEmpty = true,
                )
            }
        }

        // The divider appears only on flat rows. Its 72dp start inset equals 16dp padding plus the
        // 40dp avatar plus the 16dp spacer, so it lines up under the text column.
        if (!withShadow) {
            HorizontalDivider(
                modifier = Modifier
                    .padding(start = 72.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
