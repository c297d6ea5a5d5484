/*
 * Renders a full-width, clickable pinned-messages bar with three parts: a header holding an
 * animated count and a plural label, a one-line preview of the latest pinned message, and an
 * action icon at the end. The preview waits on the lastPinned stream through LoadingRow. Its text
 * is the attachment preview followed by the text preview, so link and mention markup is shifted by
 * the attachment length to keep each span on its words. Taps on the row go to onPinbarClick and
 * taps on the icon go to onActionClick. Span taps and long taps reach the caller through the
 * TextView's link movement.
 */
package com.belbero.messenger.view.chat_toolbar

import android.view.Gravity
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import app.compose.utils.IconButton
import app.compose.utils.collectAsNullableState
import app.message.task.PinnedData
import app.markup.MarkupText
import app.richtext.applyLinkMovement
import app.ui.compose.LoadingRow
import app.ui.modifiers.debouncedClickable
import com.belbero.messenger.R
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.MentionMarkupEntry
import com.belbero.model.message.Message

@Composable
fun Pinbar(
    pinnedData: PinnedData,
    onPinbarClick: () -> Unit,
    onActionClick: () -> Unit,
    onSpanClick: (Any, String) -> Unit,
    onSpanLongClick: (Any, String) -> Unit,
) {
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickable { onPinbarClick() }
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .padding(start = 16.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row {
                // The number appears only when more than one message is pinned. For a count of 0
                // or 1 the target is null, so nothing is drawn and pinbarTransform falls through
                // to its plain fade.
                AnimatedContent(
                    targetState = pinnedData.pinnedCount.takeIf { it > 1 },
                    transitionSpec = { pinbarTransform() },
                    contentKey = { it },
                    content = { count ->
                        count?.let {
                            Text(
                                text = it.toString(),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(end = 8.dp)
                            )
                        }
                    }
                )
                // This label is always shown, and its plural form is chosen by the same
                // pinnedCount.
                Text(
                    text = pluralStringResource(
                        id = R.plurals.pinned_count, count = pinnedData.pinnedCount
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // The data stays null until lastPinned holds a Message. The size is 256dp wide and one
            // bodyMedium line tall. The padding is half the gap between line height and font size:
            // at font scale 1, a 20sp line with 14sp text gives (20 - 14) / 2 = 3dp.
            LoadingRow<Message>(
                data = pinnedData.lastPinned.collectAsNullableState().value,
                actualSize = with(LocalDensity.current) {
                    with(MaterialTheme.typography.bodyMedium) {
                        DpSize(
                            width = 256.dp,
                            height = lineHeight.toDp()
                        )
                    }
                },
                padding = with(LocalDensity.current) {
                    with(MaterialTheme.typography.bodyMedium) {
                        (lineHeight.toDp() - fontSize.toDp()) / 2
                    }
                },
                isVisible = true
            ) { message ->
                val context = LocalContext.current
                // Context is part of the key because the attachment preview is built with it.
                val attachments = remember(message, context) { message.attachesPreview(context) }
                val text = remember(message) { message.textPreview() }

                // Attachments come first, so every character of the message text sits
                // attachments.length positions later in the displayed string.
                val textToDisplay = remember(attachments, text) { attachments + text }
                val textOffset = attachments.length

                // Only link and mention entries are kept, and each is moved right by textOffset;
                // every other markup kind is dropped. For example, with a 6-character attachment
                // preview, a link at 0..5 becomes 6..11.
                val markup = remember(message, attachments) {
                    message.markup.mapNotNull { markup ->
                        when (markup) {
                            is LinkMarkupEntry -> markup.copy(
                                start = markup.start + textOffset,
                                end = markup.end + textOffset
                            )

                            is MentionMarkupEntry -> markup.copy(
                                start = markup.start + textOffset,
                                end = markup.end + textOffset
                            )

                            else -> null
                        }
                    }
                }

                // The viewConfig block pins the TextView to the top and gives it wrap-content
                // layout params. It also installs link movement, which forwards each clicked or
                // long-clicked span and its text to the caller's callbacks.
                MarkupText(
                    text = textToDisplay,
                    markup = markup,
                    currentUserId = pinnedData.currentUserId,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    viewConfig = {
                        val textView = this
                        textView.gravity = Gravity.TOP
                        textView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        textView.applyLinkMovement(
                            { s, t -> onSpanClick(s, t) },
                            { s, t -> onSpanLongClick(s, t) }
                        )
                    }
                )
            }
        }

        // Keeps the preview column from running into the icon, since the column takes all
        // remaining width.
        Spacer(Modifier.width(8.dp))

        // The key changes only when the count crosses to or from exactly one. The icon therefore
        // animates only when it switches between the single and many drawables, not on every other
        // pinnedData change.
        AnimatedContent(
            pinnedData,
            contentKey = { it.pinnedCount == 1 }
        ) { data ->
            IconButton(
                icon = if (data.pinnedCount == 1) R.drawable.pin_single else R.drawable.pin_many,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { onActionClick() }
            )
        }
    }
}

/**
 * Picks the slide direction from the old and new counts. A falling count, such as 3 to 2, slides
 * the new number in from the right and the old one out to the left. A rising or equal count, such
 * as 2 to 3, slides the other way.
 */
private fun AnimatedContentTransitionScope<Int?>.pinbarTransform(): ContentTransform {
    return if (
        initialState != null
        && targetState != null
        && initialState!! > targetState!!
    ) {
        (slideInHorizontally { it } + fadeIn()) togetherWith
                (slideOutHorizontally { -it } + fadeOut()) using
                // Clipping keeps the sliding numbers inside the bounds while the size animates.
                SizeTransform(clip = true)
    } else if (initialState != null && targetState != null) {
        (slideInHorizontally { -it } + fadeIn()) togetherWith
                (slideOutHorizontally { it } + fadeOut()) using
                // This branch also covers equal non-null counts, so those use the left-to-right
                // slide.
                SizeTransform(clip = true)
    } else {
        (fadeIn() togetherWith fadeOut()).using(SizeTransform(clip = true))
    }
}
