/*
 * Renders one draft as a Compose card: a clickable, shadowed surface column, with a scheduled-send
 * header on top for scheduled drafts, then an avatar beside a column of header row, markup text
 * and attachments. Clicks and long clicks reach the caller through onUiEvent as DraftEvent2 values
 * that carry the whole DraftState, while attachment actions go straight to onAttachAction. The
 * unavailable flag drives the avatar, the chat title, the status icon and the header colour, which
 * draftHeaderTextColor animates for the label, icon and title.
 */
package drafts.screen.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.attachments.AttachmentAction
import files.ui.AttachFileItem
import files.ui.BadgeAlignment
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import app.drafts.DraftEvent2
import app.drafts.DraftState
import app.drafts.DraftType
import kotlinx.collections.immutable.persistentListOf
import org.joda.time.DateTime
import ui.avatar.DraftImage
import app.ui.modifiers.debouncedClickable
import app.ui.chips.VectorIcon
import app.markup.MarkupText
import app.R
import ui.theme.subtleShadow
import app.ui.compose.LoadingText
import app.phone.Separator
import app.phone.formatWithSeparator

/**
 * Because unavailable is checked before thread and secret in Header, this state shows the
 * ic_draft_status icon and the draft_unknown_chat string instead of chatName, and the avatar gets
 * isNull = true.
 */
private val previewDraft: DraftState = DraftState(
    draftId = -1,
    chatName = "John Doeajdkfhasdkjfhskjfdhaksjfhasdkjfhaksjfhkajshdfkjsadhfkjasdhf",
    thread = true,
    secret = true,
    archived = true,
    unavailable = true,
    avatar = AvatarImage(
        url = "",
        letters = "JD",
        color = AvatarColor.AQUAMARINE,
    ),
    draftType = DraftType.SavedDraftType(
        lastUpdatedAt = DateTime.now()
    ),
    text = "Мышление, иcходя из того, что взаимно. Архетип, несмотря на внешние воздействия, конфронтально интегрирует эгоцентризм. Дело в том, что закон начинает инсайт. Сознание косвенно.*",
    currentUserId = -1,
    attaches = persistentListOf(),
)

@Composable
fun Draft(
    draftState: DraftState,
    onUiEvent: (DraftEvent2) -> Unit,
    onAttachAction: (AttachmentAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its size or padding wraps the shadow, the touch area
    // and the background. Both handlers send the draftState captured in this composition.
    val mainModifier = modifier
        .subtleShadow()
        .debouncedClickable(onClick = {
            onUiEvent(DraftEvent2.OnDraftClick(draftState = draftState))
        }, onLongClick = {
            onUiEvent(DraftEvent2.OnDraftLongClick(draftState = draftState))
        })
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface)

    // Only saved drafts get a 16dp top inset; scheduled drafts start at 0 because the 52dp
    // ScheduledHeader row supplies the space above the content, and any other type also gets 0.
    Column(
        modifier = mainModifier
            .padding(
                start = 12.dp,
                end = 16.dp,
                bottom = 16.dp,
                top = if (draftState.draftType is DraftType.SavedDraftType) 16.dp else 0.dp,
            )
    ) {
        // The is-check smart casts draftType, so nextSendAt can be read without a cast; this needs
        // draftType to be a stable val.
        if (draftState.draftType is DraftType.ScheduledDraftType) {
            ScheduledHeader(
                date = draftState.draftType.nextSendAt
            )
        }

        // The 8dp top gap appears only beneath a scheduled header, matching the zero top inset
        // chosen above.
        Row(
            modifier = Modifier
                .padding(
                    top = if (draftState.draftType is DraftType.ScheduledDraftType) 8.dp else 0.dp
                ),
        ) {
            // An unavailable chat is drawn with isNull set, whatever avatar data the state holds.
            DraftImage(
                avatar = draftState.avatar,
                size = 36.dp,
                isNull = draftState.unavailable,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Header(draftState)
                // Text and attachments fade and resize in and out as hasText() and hasAttaches()
                // change, rather than popping.
                AnimatedVisibility(
                    visible = draftState.hasText(),
                ) {
                    MainContent(draftState)
                }
                AnimatedVisibility(
                    visible = draftState.hasAttaches(),
                ) {
                    Attachments(
                        draftState = draftState,
                        onAttachAction = onAttachAction,
                    )
                }
            }
        }
    }
}

@Composable
private fun ScheduledHeader(
    date: DateTime
) {
    val context = LocalContext.current
    // Keyed on date and context, so the string is formatted again only when either one changes,
    // not on every recomposition.
    val formattedDate = remember(
        key1 = date,
        key2 = context,
    ) {
        date.formatWithSeparator(
            context = context,
            withToday = false,
            separator = Separator.IN
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The formatted date is lowercased before it goes into the resource's format string;
        // Kotlin's lowercase() uses the root locale, not the device locale.
        Text(
            text = stringResource(
                R.string.draft_scheduled_for,
                formattedDate.lowercase(),
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun Header(draftState: DraftState) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this inner row whatever width the date text leaves, so a long chat name
        // ellipsizes on one line instead of pushing the date off the card.
        Row(
            modifier = Modifier
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Non-archived drafts still compose this Text with an empty string, so the row keeps
            // the same children.
            Text(
                text = if (draftState.archived) stringResource(R.string.draft_header_label) else "",
                style = MaterialTheme.typography.labelMedium,
                color = draftHeaderTextColor(draftState),
            )

            // Only one status icon is shown; the first matching flag wins.
            Crossfade(
                targetState = when {
                    // unavailable and secret map to the same drawable, so the icon stays the same
                    // when a draft moves between those states. For example, thread and secret both
                    // true gives ic_draft_thread.
                    draftState.unavailable -> R.drawable.ic_draft_status
                    draftState.thread -> R.drawable.ic_draft_thread
                    draftState.secret -> R.drawable.ic_draft_status
                    else -> null
                },
                modifier = Modifier.animateContentSize(),
                label = "supIconAnimation",
            ) { icon ->
                if (icon != null) {
                    VectorIcon(
                        iconId = icon,
                        tint = draftHeaderTextColor(draftState),
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }

            // An unavailable chat shows the draft_unknown_chat string instead of chatName.
            LoadingText(
                text = if (draftState.unavailable) stringResource(R.string.draft_unknown_chat) else draftState.chatName,
                style = MaterialTheme.typography.labelMedium,
                color = draftHeaderTextColor(draftState),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        val context = LocalContext.current
        // Only saved drafts have a date on the right; the safe cast yields null for scheduled
        // drafts, so orEmpty leaves an empty Text, and their date appears in ScheduledHeader
        // instead.
        val date = (draftState.draftType as? DraftType.SavedDraftType)?.lastUpdatedAt
        val formattedDate = date?.formatWithSeparator(
            context = context,
        ).orEmpty()
        Text(
            text = formattedDate,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun MainContent(
    draftState: DraftState,
) {
    // Renders nothing when text is null, even while AnimatedVisibility is still fading this
    // content out.
    draftState.text?.also { text ->
        MarkupText(
            text = text,
            markup = draftState.markup,
            currentUserId = draftState.currentUserId,
            textStyle = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
private fun Attachments(
    draftState: DraftState,
    onAttachAction: (AttachmentAction) -> Unit,
) {
    Column(
        modifier = Modifier,
    ) {
        // The spacer comes before each item, including the first, so the first attachment also
        // sits 8dp below the text or header. For example, two attachments give two 8dp gaps.
        for (attach in draftState.attaches) {
            Spacer(modifier = Modifier.height(8.dp))
            AttachFileItem(
                attachTask = attach,
                cancelOption = BadgeAlignment.Inner,
                onAttachAction = onAttachAction,
                modifier = Modifier
                    .fillMaxWidth()
            )
        }
    }
}

@Composable
fun draftHeaderTextColor(draftState: DraftState): Color {
    // Each call keeps its own animation state, so Header's three calls run three animations toward
    // the same target. Flipping unavailable fades label, icon and title between onSurface and
    // onSurfaceVariant together.
    return animateColorAsState(
        targetValue = if (draftState.unavailable) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    ).value
}
