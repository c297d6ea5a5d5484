/*
 * Shows the app icon as a 96 dp rounded, outlined, theme-tinted image that turns upside down and
 * shrinks after a long press. One remembered flag drives two float animations, and the pointer
 * handler is the only code that changes that flag.
 */
package aboutapp.ui.components

import aboutapp.R
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedImage() {
    // The flag survives recomposition and is the single input for both animation targets, so
    // changing it starts both animations together.
    val isTapped = remember { mutableStateOf(false) }

    // The flipped state maps to 180 degrees. The 300 ms tween runs twice as long as the scale
    // tween, so the shrink finishes halfway through the turn.
    val rotation by animateFloatAsState(
        targetValue = if (isTapped.value) 180f else 0f,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)
    )

    // Shrinking to 0.8 draws the 96 dp icon at about 76.8 dp. The layout size stays the same,
    // because graphicsLayer only affects drawing.
    val scale by animateFloatAsState(
        targetValue = if (isTapped.value) 0.8f else 1f,
        animationSpec = tween(durationMillis = 150, easing = FastOutLinearInEasing)
    )

    // graphicsLayer comes after clip and border, so the rounded outline rotates and scales
    // together with the picture. ContentScale.None keeps the drawable at its own size, and the
    // clip cuts off anything beyond the 96 dp box.
    Image(
        modifier = Modifier
            .size(96.dp)
            .clip(RoundedCornerShape(26.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = RoundedCornerShape(26.dp)
            )
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                rotationZ = rotation
            )
            .pointerInput(Unit) {
                // A long press flips the image; any following press turns it back.
                detectTapGestures(
                    onLongPress = {
                        isTapped.value = true
                    },
                    onPress = {
                        isTapped.value = false
                    }
                )
            },
        painter = painterResource(R.drawable.app_icon),
        contentDescription = stringResource(R.string.app_icon_description),
        contentScale = ContentScale.None,
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
    )
}
