package app.emoji.interaction

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import app.image.ImageLoader
import com.belbero.model.emoji.Emoji
import com.belbero.model.images.preset.SimpleImage
import coil3.compose.AsyncImage

/**
 * Renders an [Emoji] as either:
 * - an image loaded from the url for custom emojis, or
 * - a system emoji `Text` for Unicode emoji.
 */
@Composable
fun EmojiContent(emoji: Emoji, size: Dp, modifier: Modifier = Modifier) {
    when (emoji) {
        is Emoji.Custom -> {
            // The image is keyed on the url, so it is rebuilt when the url changes.
            val image = remember(emoji.url) { SimpleImage(emoji.url) }
            // The request is rebuilt only when image changes.
            val request = remember(image) { ImageLoader.createRequest(image) }
            AsyncImage(
                model = request,
                contentDescription = null,
                imageLoader = ImageLoader.getLoader(),
                modifier = modifier.size(size),
                contentScale = ContentScale.Fit
            )
        }

        is Emoji.System -> {
            val density = LocalDensity.current
            // The sp size is recomputed when the density or size changes.
            val fontSize = remember(density, size) { with(density) { size.toSp() } }
            // The glyph is 75% of size while the line keeps full size: 40 sp gives 30 sp text in a
            // 40 sp line.
            Text(
                text = emoji.code,
                modifier = modifier,
                fontSize = fontSize * 0.75,
                textAlign = TextAlign.Center,
                lineHeight = fontSize,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
