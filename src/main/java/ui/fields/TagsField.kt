/*
 * Renders a profile field's tags as rounded coloured chips that wrap across lines. CustomTags puts
 * a caption above the chips and SystemTags puts a tag icon beside them, and both pass their
 * TagTask list to the private TagsFlowRow. Each chip reads its Tag from its task through
 * collectAsNullableState. While that Tag is null, the chip has no text, the placeholder colour and
 * a random fixed width, and it resizes with a short animation once the tag arrives. Chip colours
 * come from parseTagColor, which falls back to the theme's surfaceVariant when the colour code
 * cannot be used.
 */
package ui.fields

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.R
import app.compose.utils.collectAsNullableState
import app.compose.utils.placeholderColor
import app.profile.CustomTagsFieldData
import app.profile.SystemTagsFieldData
import com.belbero.model.tag.Tag
import loaders.chat.TagTask
import logging.Logger
import app.ui.chips.showVectorIcon
import kotlin.random.Random

@Composable
fun CustomTags(tagsData: CustomTagsFieldData) {
    // When tagsData.key changes, Compose treats the content as new and discards remembered state,
    // such as chip placeholder widths, instead of carrying it over from the previous field.
    key(tagsData.key) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = tagsData.name,
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            TagsFlowRow(tagsData.tags)
        }
    }
}

@Composable
fun SystemTags(tagsData: SystemTagsFieldData) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        showVectorIcon(
            iconRes = R.drawable.ic_tag,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 16.dp)
                .size(24.dp)
        )
        TagsFlowRow(tagsData.tags)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagsFlowRow(tags: List<TagTask>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        (tags).forEach { tagTask ->

            key(tagTask.tagId) {

                val tag = tagTask.collectAsNullableState().getTag()

                // A null tag gets the placeholder colour. A loaded tag whose code is null, blank
                // or unparsable gets surfaceVariant.
                val tagColor = if (tag == null) {
                    placeholderColor()
                } else {
                    parseTagColor(tag.color) ?: MaterialTheme.colorScheme.surfaceVariant
                }

                // Random placeholder width while the tag is still loading
                val width = remember { Random.nextInt(48, 96).dp }

                // The remembered width is picked once per chip, from 48 to 95 dp because the upper
                // bound is exclusive, and is applied only while the tag is null. After loading,
                // the chip sizes to its name and animateContentSize animates the change over 100
                // ms. The background comes before the padding, so the colour also fills the padded
                // area.
                Text(
                    text = tag?.name.orEmpty(),
                    modifier = Modifier
                        .animateContentSize(tween(durationMillis = 100))
                        .then(if (tag == null) Modifier.width(width) else Modifier)
                        .background(tagColor, RoundedCornerShape(16.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )

            }

        }

    }
}

/**
 * Reading value during composition subscribes the calling chip, so it recomposes when the tag
 * loads.
 */
private fun State<Tag?>.getTag(): Tag? {
    return value
}

/**
 * Returns null for a null or blank code and for any string that Color.parseColor rejects. For
 * example, "#80FF0000" yields half-transparent red, while "#12" throws and yields null.
 */
private fun parseTagColor(colorCode: String?): Color? {
    return try {

        colorCode
            ?.takeIf { it.isNotBlank() }
            ?.let { Color(AndroidColor.parseColor(it)) }

    } catch (e: Exception) {

        // The failure is printed and logged, then swallowed, so one malformed colour only drops
        // that chip to the fallback colour instead of failing composition.
        e.printStackTrace()

        Logger.d(e)

        null

    }
}
