/*
 * Renders the header card of a user profile as a centered column: avatar with online indicator,
 * name, job title, status, special-role label, a message button and last-seen text. Each section
 * reads the user from the screen state's content, which is null while loading, and then shows a
 * placeholder or nothing until data arrives. Section changes go through AnimatedContent keyed on
 * coarse categories, so a transition runs only when a section switches between loading, shown and
 * hidden. Taps leave only through onUiEvent as UserScreenAction values, and the card's drag offset
 * and height are shared with the given LayoutState.
 */
package user.preview3

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import app.images.Avatar
import app.images.onlineIndicator
import app.compose.utils.collectAsNullableState
import app.phone.formatRelative
import app.profile.ScreenState
import app.profile.UserScreenAction
import app.ui.chips.VectorIcon
import app.ui.compose.LoadingRow
import app.ui.modifiers.debouncedClickable
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.user.User
import com.belbero.model.user.R as UserR
import ui.theme.titleNormal
import user.preview.R
import user.preview.ui.LayoutState
import user.preview.ui.headerDraggable

@Composable
fun UserPreviewCard(
    layoutState: LayoutState,
    uiState: ScreenState,
    isOnline: Boolean?,
    isCurrent: Boolean,
    onUiEvent: (UserScreenAction) -> Unit
) {
    // Modifier order matters here: offset comes before background, so the surface moves with the
    // drag. onSizeChanged sits after the top padding, so the height passed to updateHeight leaves
    // out that padding but includes the 16dp bottom padding applied after it.
    Column(
        modifier = Modifier
            .headerDraggable(layoutState)
            .offset { layoutState.offsetPosition }
            .background(MaterialTheme.colorScheme.surface)
            .padding(top = with(LocalDensity.current) { layoutState.height.toDp() })
            .onSizeChanged { layoutState.updateHeight(it.height) }
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each section gets a nullable user, so a null from asContent() puts every section into
        // its loading or empty state at once.
        UserAvatarImage(
            uiState.asContent()?.user,
            isOnline,
            onUiEvent
        )
        UserBasicInfo(uiState.asContent()?.user)
        UserSpecialRole(uiState.asContent()?.user)
        UserMessageButton(
            isCurrent,
            uiState.asContent(),
            onUiEvent
        )
        // isOnline is passed separately from the user, so the last-seen line reacts to presence
        // changes even when the user object stays the same.
        UserLastSeenOrOnline(
            uiState.asContent()?.user,
            isOnline
        )
    }
}

@Composable
fun UserAvatarImage(
    user: User?,
    isOnline: Boolean?,
    onUiEvent: (UserScreenAction) -> Unit
) {
    // Without a user, an AvatarImage built from null is shown, so the avatar keeps its 128dp size
    // while loading. A null isOnline is drawn as offline.
    Avatar(
        image = user?.avatarImage() ?: AvatarImage(null),
        size = 128.dp,
        modifier = Modifier
            .padding(bottom = 8.dp)
            .onlineIndicator(isOnline ?: false, 16.dp)
            .clip(CircleShape)
            .debouncedClickable { onUiEvent(UserScreenAction.OpenAvatar) }
    )
}

@Composable
fun UserBasicInfo(
    user: User?
) {
    // The color is computed once and shared by the name and job title, so a suspended user's texts
    // both turn the error color.
    val color = when {
        user?.isSuspended() == true -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The key is only whether the user is null, so the fade runs between loading and loaded, not
    // when the name changes. "using null" drops the size transform, so the container size is not
    // animated.
    AnimatedContent(
        targetState = user,
        transitionSpec = {
            fadeIn() togetherWith fadeOut() using null
        },
        contentKey = { it == null }
    ) { it ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            val style = MaterialTheme.typography.titleNormal
            // The placeholder is as tall as one text line, so swapping it for the name keeps the
            // row height. For example, a 24sp line height at font scale 1 gives a 24dp
            // placeholder.
            val textHeight = with(LocalDensity.current) { style.lineHeight.toDp() }
            // Placeholder padding is half the gap between line height and font size
            val verticalPadding = with(LocalDensity.current) {
                (style.lineHeight.toDp() - style.fontSize.toDp()) / 2
            }
            if (it != null) {
                Text(
                    text = it.displayName(),
                    color = color,
                    textAlign = TextAlign.Center,
                    style = style
                )
            } else {
                LoadingRow(null, DpSize(128.dp, textHeight), verticalPadding) { }
            }
        }
    }
    // The key has three values (loading, title present, title absent), so the content swaps only
    // when the category changes.
    AnimatedContent(
        targetState = user,
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        contentKey = {
            when {
                it == null -> "loading"
                !it.jobTitle.isNullOrEmpty() -> "no_job_title"
                else -> "has_job_title"
            }
        }
    ) { it ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            val style = MaterialTheme.typography.bodyLarge
            val textHeight = with(LocalDensity.current) { style.lineHeight.toDp() }
            // Same padding rule as the name row. For example, 24sp line height and 16sp font size
            // give (24 - 16) / 2 = 4dp above and below the placeholder.
            val verticalPadding = with(LocalDensity.current) {
                (style.lineHeight.toDp() - style.fontSize.toDp()) / 2
            }
            when {
                it == null -> LoadingRow(null, DpSize(128.dp, textHeight), verticalPadding) { }
                // An empty or null job title renders nothing, so the row takes no height for such
                // users.
                it.jobTitle.isNullOrEmpty() -> {}
                else -> {
                    Text(
                        text = it.jobTitle!!,
                        color = color,
                        textAlign = TextAlign.Center,
                        style = style
                    )
                }
            }
        }
    }
    // New content slides up from a third of its height below while fading in, and old content
    // slides down by a third while fading out. For example, a 30px status rises from 10px down.
    AnimatedContent(
        targetState = user,
        transitionSpec = {
            slideInVertically(
                initialOffsetY = { it / 3 }
            ) + fadeIn() togetherWith fadeOut() + slideOutVertically(
                targetOffsetY = { it / 3 }
            )
        },
        contentKey = {
            it != null && !it.isSuspended() && it.hasStatus()
        }
    ) { it ->
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The condition repeats the content key, because the lambda runs for each target state
            // and must decide for itself whether a status exists.
            if (it != null && !it.isSuspended() && it.hasStatus()) {
                ContactStatus(it)
            }
        }
    }
}


fun User.displayName(): String {
    // An empty displayName counts as missing. For example, displayName "" with nickname null and
    // email "x" yields "x", and all three missing yields "".
    return displayName.ifEmpty { null } ?: nickname ?: email ?: ""
}

fun User.nicknameOrEmail(): String {
    return nickname ?: email ?: ""
}

fun User?.lastSeenText(online: Boolean?, context: Context): AnnotatedString? {
    // Text is produced only when presence is known and false, the user and lastSeen exist, and the
    // user is an active non-bot. Any unknown value gives null.
    if (online != null && !online && this != null && lastSeen != null && !isBot() && isActive()) {
        return AnnotatedString(
            context.getString(
                UserR.string.last_seen_date_offline,
                lastSeen!!.formatRelative(context)
            )
        )
    }
    return null
}

@Composable
fun UserSpecialRole(
    user: User?
) {
    // Order decides which label wins: bot is checked first, and the guest combinations come before
    // plain invited or suspended. A suspended guest therefore gets guest_suspended, not suspended.
    val specialRole = user?.let {
        when {
            it.isBot() -> {
                stringResource(R.string.bot)
            }

            it.isGuest() && it.isSuspended() -> {
                stringResource(R.string.guest_suspended)
            }

            it.isGuest() && it.isInvited() -> {
                stringResource(R.string.guest_invited)
            }

            it.isGuest() -> {
                stringResource(R.string.guest)
            }

            it.isInvited() -> {
                stringResource(R.string.invited)
            }

            it.isSuspended() -> {
                stringResource(R.string.suspended)
            }

            else -> null
        }
    }
    // Keyed on presence alone, so switching from one label to another replaces the text without
    // running the enter or exit transition.
    AnimatedContent(
        targetState = specialRole,
        contentKey = { it != null }
    ) { it ->
        if (it != null) {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleNormal
            )
        }
    }
}

@Composable
fun UserLastSeenOrOnline(
    user: User?,
    isOnline: Boolean?
) {
    // The target is the user and online flag as a pair, so an update to either one is picked up.
    AnimatedContent(
        targetState = user to isOnline,
        transitionSpec = {
            slideInVertically(
                initialOffsetY = { it / 3 }
            ) + fadeIn() togetherWith fadeOut() + slideOutVertically(
                targetOffsetY = { it / 3 }
            )
        },
        contentKey = { (targetUser, online) ->
            when {
                online == null || targetUser == null -> "loading"
                // This key mirrors the lastSeenText condition except for the lastSeen null check,
                // so the content lambda still decides whether any text appears.
                !online && !targetUser.isBot() && targetUser.isActive() -> "some_last_seen"
                else -> "no_last_seen"
            }
        }
    ) { (targetUser, online) ->
        val lastSeen = targetUser.lastSeenText(online, LocalContext.current)
        // For the "no_last_seen" and "loading" states lastSeenText returns null, so nothing is
        // drawn.
        if (lastSeen != null) {
            Text(
                text = lastSeen,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleNormal
            )
        }
    }
}

@Composable
fun UserMessageButton(
    isCurrent: Boolean,
    content: ScreenState.Content?,
    onUiEvent: (UserScreenAction) -> Unit
) {
    // Returns before anything is laid out, so the current user's card has no message button and
    // its column holds no space for one.
    if (isCurrent) return
    // The button stays disabled while content is null or the flow has not produced a value. Only
    // an emitted true enables it.
    val isValid = content?.canWriteMessage?.collectAsNullableState()?.value ?: false
    FilledTonalButton(
        onClick = {
            onUiEvent(UserScreenAction.OpenUserChat)
        },
        modifier = Modifier
            .padding(vertical = 8.dp),
        enabled = isValid,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        VectorIcon(
            iconId = R.drawable.ic_message,
            tint = LocalContentColor.current
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(
                id = if (content?.user?.isSuspended() == true) {
                    R.string.messages_suspended
                } else {
                    R.string.message
                }
            )
        )
    }
}
