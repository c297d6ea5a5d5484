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
import attachments.ui.AttachFileItemMode
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import app.drafts.DraftEvent2
import app.drafts.DraftState
import app.drafts.DraftType
import kotlinx.collections.immutable.persistentListOf
import org.joda.time.DateTime
import ui.avatar.DraftImage
import ui.click.debouncedClickable
import app.ui.chips.VectorIcon
import app.markup.MarkupText
import ui.resources.R
import ui.shadow.subtleShadow
import app.ui.compose.LoadingText
import app.phone.Separator
import util.date.formatWithSeparator

/**
 * Every flag is true here, so each check in this file that tests isNull first takes its isNull
 * branch.
 */
private val previewDraft: DraftState = DraftState(
    id = -1,
    chatName = "John Doeajdkfhasdkjfhskjfdhaksjfhasdkjfhaksjfhkajshdfkjsadhfkjasdhf",
    isThread = true,
    isProtected = true,
    isArchived = true,
    isNull = true,
    avatar = AvatarImage(
        imageUrl = "",
        initials = "JD",
        color = AvatarColor.AQUAMARINE,
    ),
    draftType = DraftType.Saved(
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
    val mainModifier = modifier
        .subtleShadow()
        .debouncedClickable(onClick = {
            onUiEvent(DraftEvent2.OnDraftLongClick(draftState = draftState))
        }, onLongClick = {
            onUiEvent(DraftEvent2.OnDraftClick(draftState = draftState))
        })
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.M())

    // The padding is applied after the background in mainModifier, so the colored area includes
    // the padding. Scheduled drafts get no top padding because the 52dp ScheduledHeader supplies
    // that space.
    Column(
        modifier = mainModifier
            .padding(
                start = 12.dp,
                end = 16.dp,
                bottom = 16.dp,
                top = if (draftState.draftType is DraftType.Saved) 16.dp else 0.dp,
            )
    ) {
        if (draftState.draftType is DraftType.Scheduled) {
            ScheduledHeader(
                date = (draftState.draftType as DraftType.Scheduled).scheduledAt
            )
        }

        // The 8dp gap is only added when ScheduledHeader is drawn above this row.
        Row(
            modifier = Modifier
                .padding(
                    top = if (draftState.draftType is DraftType.Scheduled) 8.dp else 0.dp
                ),
        ) {
            DraftImage(
                avatar = draftState.avatar,
                size = 36.dp,
                isNull = draftState.isNull,
                avatarPlaceholders = AvatarPlaceholders.default(),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Header(draftState)
                AnimatedVisibility(
                    visible = draftState.hasText,
                ) {
                    MainContent(draftState)
                }
                AnimatedVisibility(
                    visible = draftState.hasAttaches,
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
    // Keyed on both date and context, so the string is formatted again only when one of them
    // changes.
    val formattedDate = remember(
        key1 = date,
        key2 = context,
    ) {
        date.formatWithSeparator(
            context = context,
            hasOffset = true,
            isToday = false,
            separator = Separator.IN
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(MaterialTheme.colorScheme.M())
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(
                R.string.draft_scheduled_for,
                formattedDate.lowercase(),
            ),
            style = MaterialTheme.typography.b(),
            color = MaterialTheme.colorScheme.C(),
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
        // weight(1f) gives the label, icon and chat name only the width left over after the date.
        // A long chat name is then ellipsized instead of pushing the date off screen.
        Row(
            modifier = Modifier
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (draftState.isArchived) stringResource(R.string.draft_header_label) else "",
                style = MaterialTheme.typography.o(),
                color = draftHeaderTextColor(draftState),
            )

            // Only one status icon is shown; the first matching flag wins.
            Crossfade(
                targetState = when {
                    // isNull and isProtected use the same drawable, so switching between them
                    // causes no crossfade.
                    draftState.isNull -> R.drawable.ic_draft_status
                    draftState.isThread -> R.drawable.ic_draft_thread
                    draftState.isProtected -> R.drawable.ic_draft_status
                    else -> null
                },
                modifier = Modifier.animateContentSize(),
                label = "supIconAnimation",
            ) { icon ->
                if (icon != null) {
                    VectorIcon(
                        icon = icon,
                        color = draftHeaderTextColor(draftState),
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }

            // maxLines = 1 together with Ellipsis truncates long names, like the one in
            // previewDraft.
            LoadingText(
                text = if (draftState.isNull) stringResource(R.string.draft_unknown_chat) else draftState.chatName,
                style = MaterialTheme.typography.o(),
                color = draftHeaderTextColor(draftState),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        val context = LocalContext.current
        // Only Saved drafts carry lastUpdatedAt. Scheduled drafts get an empty date string here
        // because their date is already shown in ScheduledHeader.
        val date = (draftState.draftType as? DraftType.Saved)?.lastUpdatedAt
        val formattedDate = date?.formatWithSeparator(
            context = context,
        ).orEmpty()
        Text(
            text = formattedDate,
            style = MaterialTheme.typography.l(),
        )
    }
}

@Composable
private fun MainContent(
    draftState: DraftState,
) {
    // A null text draws nothing, even inside the visible block.
    draftState.text?.also { text ->
        MarkupText(
            text = text,
            markup = draftState.markup,
            currentUserId = draftState.currentUserId,
            style = MaterialTheme.typography.b(),
            contentColor = MaterialTheme.colorScheme.B(),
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
        for (attach in draftState.attaches) {
            // The spacer comes before every item, so the first attachment is also 8dp below the
            // text. An empty list leaves an empty Column.
            Spacer(modifier = Modifier.height(8.dp))
            AttachFileItem(
                task = attach,
                mode = AttachFileItemMode.Default,
                onAttachAction = onAttachAction,
                modifier = Modifier
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Each call starts its own color animation. Header calls this up to three times, and each instance
 * animates on its own toward the same target.
 */
@Composable
fun draftHeaderTextColor(draftState: DraftState): Color {
    return animateColorAsState(
        targetValue = if (draftState.isNull) {
            MaterialTheme.colorScheme.C()
        } else {
            MaterialTheme.colorScheme.B()
        },
    ).value
}
