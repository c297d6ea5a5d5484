/*
 * Draws one row for a tag mention from the tag's state, which may still be loading. While the tag
 * is null, the row shows a primary-coloured dot and the mention's snippet. Once the tag loads, the
 * row switches to the tag's own colour and name, and a relations count fades in. The row sets its
 * height to its children's minimum intrinsic height, so the dot and texts stay centred on one
 * line.
 */
package app.mention

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.utils.collectAsNullableState
import app.message.task.TagMentionItem as TagMentionTask

@Composable
fun TagMentionItem(
    task: TagMentionTask,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The state is null until the tag is available, and every read below falls back on that
        // null.
        val tagState = task.collectAsNullableState()

        // AndroidColor.parseColor throws IllegalArgumentException for a colour string it cannot
        // read, so a loaded tag's color must be a valid colour string. The primary colour is used
        // only while the tag is null.
        val tagColor = tagState.value?.let { Color(AndroidColor.parseColor(it.color)) }
            ?: MaterialTheme.colorScheme.primary

        // The 24dp circle filled with the tag colour works as the tag's colour swatch.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(tagColor)
        )

        Spacer(modifier = Modifier.width(16.dp))

        // Before the tag loads, the snippet from the mention text is shown instead of the tag
        // name.
        Text(
            text = tagState.value?.name ?: task.mention.snippet,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Because contentKey reduces the count to "is it null", the fade runs only when the count
        // appears or disappears. A change from 3 to 5, for example, keeps the same key, so the
        // content updates in place with no transition.
        AnimatedContent(
            targetState = tagState.value?.relationsCount,
            transitionSpec = {
                fadeIn() togetherWith fadeOut() using SizeTransform(
                    clip = true
                )
            },
            contentKey = { it == null },
            content = { count ->
                if (count != null) {
                    // The lambda passes its own AnimatedContent scope on, together with the
                    // non-null count.
                    TagMentionItemSingletons.tagMentionItem(this, count)
                }
            }
        )
    }
}
