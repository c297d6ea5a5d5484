/*
 * Shows an `Image` through Coil's subcompose async image, or a caller-supplied placeholder while
 * no finished image is available. `composeImage` builds the request and a pre-cached flag once per
 * image. It then watches the painter state and swaps between the placeholder and the loaded
 * content inside `AnimatedContent`. A fade plays only when readiness flips. `placeholder` is a
 * filled box with a centred tinted vector icon, suitable for passing as that placeholder lambda.
 */
package app.images

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import app.image.ImageLoader
import app.phone.isIntDefined
import app.ui.chips.showVectorIcon
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import com.belbero.model.images.Image
import com.belbero.model.images.modifier.DrawablePlaceholder
import com.belbero.model.images.modifier.HashPlaceholder
import com.belbero.model.images.modifier.ResPlaceholder

@Composable
fun composeImage(
    image: Image,
    contentScale: ContentScale = ContentScale.Fit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit,
) {
    // This is remembered per image. With a null uri no request is built and only the placeholder
    // is composed.
    val isUriMissing = remember(image) { image.uri == null }
    if (isUriMissing) {
        placeholder()
    } else {
        val request = remember(image) { ImageLoader.createRequest(image) }
        // Such images are shown as content right away, without waiting for a successful load
        val isPreCached = remember(image) {
            // This is computed once per image and does not change if the loader's cache gains the
            // image later during this composition.
            ImageLoader.isCached(image) ||
                    (image is HashPlaceholder && image.hash != null) ||
                    (image is ResPlaceholder && image.placeholder.isIntDefined()) ||
                    image is DrawablePlaceholder
        }

        SubcomposeAsyncImage(
            model = request,
            contentDescription = null,
            imageLoader = ImageLoader.loader,
            modifier = modifier,
            contentScale = contentScale,
        ) {
            // Collecting the painter state as Compose state makes the block recompose on each
            // Loading, Success or Error change.
            val state = painter.state.collectAsState()

            // Readiness is Success or pre-cached. Going from Loading to Success with `isPreCached`
            // false flips readiness, so the content fades in over 500 ms while the placeholder
            // fades out over 100 ms. Going from Loading to Error keeps both not ready, so nothing
            // animates.
            AnimatedContent(
                targetState = state.value to isPreCached,
                transitionSpec = {
                    val isInitialLoaded =
                        initialState.first is AsyncImagePainter.State.Success || initialState.second
                    val isTargetLoaded =
                        targetState.first is AsyncImagePainter.State.Success || targetState.second

                    if (isInitialLoaded != isTargetLoaded)
                        fadeIn(animationSpec = tween(durationMillis = 500)) togetherWith
                                fadeOut(animationSpec = tween(durationMillis = 100))
                    else
                        EnterTransition.None togetherWith ExitTransition.None
                },
                contentKey = { (painterState, isPlaceholder) ->
                    val isReady =
                        painterState is AsyncImagePainter.State.Success || isPlaceholder

                    if (isReady) "content" else "placeholder"
                }
            ) { (painterState, isPlaceholder) ->
                val isReady =
                    painterState is AsyncImagePainter.State.Success || isPlaceholder

                // Every non-Success state of an image that is not pre-cached, Error included,
                // shows the caller's placeholder. A pre-cached image shows the content slot from
                // the first frame.
                if (isReady) SubcomposeAsyncImageContent()
                else placeholder()
            }
        }
    }
}

@Composable
fun placeholder(
    iconRes: Int,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    background: Color = MaterialTheme.colorScheme.surfaceVariant,
    modifier: Modifier = Modifier,
) {
    // `fillMaxSize` makes the placeholder take the whole space its parent allows, painting the
    // background behind the icon.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        showVectorIcon(
            iconRes = iconRes,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center),
            tint = iconTint,
        )
    }
}
