/*
 * Draws circular avatars and an optional online dot. Avatar either loads the image from its uri
 * through ImageLoader, cropped to a circle, or falls back to up to two white letters on a gradient
 * picked from the avatar's color. The onlineIndicator modifier draws over whatever it decorates,
 * so chaining it onto an avatar's modifier puts a ringed dot on the edge of its circle.
 */
package app.images

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import designsystem.R
import app.image.ImageLoader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Avatar(
    image: AvatarImage,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on image, so the choice is recomputed only when a different image is passed; a null
    // uri means there is nothing to load.
    val showLetters = remember(image) { image.uri == null }
    if (showLetters) {
        AvatarLetters(image, size, modifier)
    } else {
        // The request is built once per image, so recomposition does not rebuild it.
        val request = remember(image) { ImageLoader.createRequest(image) }
        AsyncImage(
            model = request,
            contentDescription = null,
            imageLoader = ImageLoader.getLoader(),
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun AvatarLetters(
    image: AvatarImage,
    size: Dp,
    modifier: Modifier,
) {
    // Only the first two characters are shown, and null letters become "?".
    val letters = image.letters?.take(2) ?: "?"
    val brush = remember(image) { Brush.linearGradient(gradientFrom(image.color)) }
    Box(
        modifier = modifier
            .size(size)
            .background(brush = brush, shape = CircleShape),
    ) {
        val baseStyle = MaterialTheme.typography.bodyLarge
        val density = LocalDensity.current
        // Letters scale with the avatar size.
        val style = remember(density, size) {
            // For a 40 dp avatar the font size is 40 dp in sp divided by 2.3, about 17.4 sp at
            // font scale 1. The default line-height style trims and centres the glyphs so they sit
            // in the middle of the circle.
            baseStyle.copy(
                fontSize = with(density) { size.toSp() } / 2.3f,
                lineHeightStyle = LineHeightStyle.Default,
            )
        }
        Text(
            text = letters,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}

/**
 * Returns the two gradient stops given to linearGradient, and null, DEFAULT and SALMON share one
 * pair. The when has no else branch, so every AvatarColor value needs its own case here.
 */
private fun gradientFrom(color: AvatarColor?): List<Color> {
    return when (color) {
        null, AvatarColor.DEFAULT, AvatarColor.SALMON -> listOf(Color(4283733759), Color(4287052261))
        AvatarColor.GRAY -> listOf(Color(4284072703), Color(4279398627))
        AvatarColor.BLUE -> listOf(Color(4279627245), Color(4278361333))
        AvatarColor.SIENNA -> listOf(Color(4294933614), Color(4294259071))
        AvatarColor.AQUAMARINE -> listOf(Color(4282838698), Color(4281122759))
        AvatarColor.JUNGLE -> listOf(Color(4289721722), Color(4283748713))
        AvatarColor.YELLOW -> listOf(Color(4294958912), Color(4294935385))
        AvatarColor.PURPLE -> listOf(Color(4294927326), Color(4289798885))
    }
}

@Composable
fun Modifier.onlineIndicator(
    enabled: Boolean = false,
    size: Dp = 8.dp,
): Modifier {
    // When disabled, the receiver comes back unchanged and no colors are read.
    if (enabled) {
        val dotColor = colorResource(R.color.online_indicator)
        val borderColor = MaterialTheme.colorScheme.surface
        // The default 8 dp size gives a 4 dp dot radius inside a 6 dp surface-colored ring.
        val radius = size / 2
        return drawWithContent { drawOnlineIndicator(borderColor, radius, dotColor) }
    }
    return this
}

private fun ContentDrawScope.drawOnlineIndicator(
    borderColor: Color,
    radius: Dp,
    dotColor: Color,
) {
    // The dot sits on the avatar's circle, 45 degrees towards the bottom-right.
    val angle = (PI / 4).toFloat()
    // This point lies on a circle of half the width around the center. For a 40 px wide box, cos
    // and sin of 45 degrees are about 0.707, so the dot sits about 14.1 px right of and below the
    // center. The height is not used, which assumes a square box.
    val position = Offset(
        x = center.x + cos(angle) * size.width / 2,
        y = center.y + sin(angle) * size.width / 2,
    )
    // Content is drawn first so both circles land on top of it, with the larger surface-colored
    // circle drawn before the dot to form its ring.
    drawContent()
    drawCircle(color = borderColor, radius = (2.dp + radius).toPx(), center = position)
    drawCircle(color = dotColor, radius = radius.toPx(), center = position)
}
