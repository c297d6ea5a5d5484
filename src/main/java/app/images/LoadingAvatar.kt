/*
 * Provides the circular avatar states: a pulsing placeholder, an icon on a tinted circle, and a
 * switcher that fades between states. LoadingAvatar chooses what to show from the image and the
 * showLoading flag. It falls back to AvatarLoading when no image is present and otherwise hands
 * off to Avatar. AvatarUnavailable is not called from this code.
 */
package app.images

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColor
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belbero.model.images.preset.AvatarImage
import app.ui.chips.showVectorIcon
import ui.theme.icon

@Composable
fun AvatarLoading(size: Dp) {
    val infiniteTransition = rememberInfiniteTransition(label = "loading avatar")
    // The colour moves from outline to outlineVariant over 1000 ms, then reverses, and repeats for
    // as long as the composable stays composed.
    val loadingColor by infiniteTransition.animateColor(
        initialValue = MaterialTheme.colorScheme.outline,
        targetValue = MaterialTheme.colorScheme.outlineVariant,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "TextLoadingColor"
    )

    Box(
        modifier = Modifier
            .size(size)
            .background(
                shape = CircleShape,
                color = loadingColor
            )
    )
}

/**
 * Here size is the icon's size and background is the circle's diameter, so by default a 24dp icon
 * sits centred in a 36dp circle.
 */
@Composable
fun AvatarUnavailable(
    icon: Int,
    size: Dp = 24.dp,
    background: Dp = 36.dp,
    iconColor: Color = MaterialTheme.colorScheme.icon,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    // The clip comes after the background, so anything drawn outside the circle is cut off at its
    // edge.
    Box(
        modifier = Modifier
            .size(background)
            .background(color = backgroundColor, shape = CircleShape)
            .clip(CircleShape)
    ) {
        showVectorIcon(
            icon,
            modifier = Modifier
                .size(size)
                .align(Alignment.Center),
            tint = iconColor
        )
    }
}

@Composable
fun LoadingAvatar(
    image: AvatarImage?,
    size: Dp,
    showLoading: Boolean = false,
    loading: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The content key uses only whether an image is present and the loading flag. Swapping one
    // non-null image for another therefore updates the content in place without a fade. Only
    // changes between the loading, placeholder and image states trigger the fade.
    AnimatedContent(
        targetState = image to showLoading,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        contentKey = { "${it.first != null} ${it.second}" },
        label = "image_loader_place_holder",
        modifier = modifier,
    ) { (image, isLoading) ->
        when {
            // Loading takes priority even when an image is present. If no loading slot is given,
            // nothing is drawn in this state.
            isLoading -> loading?.invoke()

            // A null image with showLoading false shows the pulsing placeholder.
            image == null -> AvatarLoading(size)

            else -> Avatar(image, size)
        }
    }
}
