package gallery.compose

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import app.image.ImageLoader
import coil3.request.SuccessResult
import com.belbero.model.images.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.saket.telephoto.flick.FlickToDismiss
import me.saket.telephoto.flick.FlickToDismissState
import me.saket.telephoto.flick.rememberFlickToDismissState
import me.saket.telephoto.subsamplingimage.SubSamplingImage
import me.saket.telephoto.subsamplingimage.SubSamplingImageSource
import me.saket.telephoto.subsamplingimage.rememberSubSamplingImageState
import me.saket.telephoto.zoomable.ZoomSpec
import me.saket.telephoto.zoomable.rememberZoomableState
import me.saket.telephoto.zoomable.zoomable
import okio.Path
import okio.Path.Companion.toPath

@Composable
internal fun DismissWatcher(
    dismissState: FlickToDismissState,
    onDismiss: () -> Unit
) {
    // Any other state casts to null, so no effect is launched and onDismiss is never called for
    // it.
    val dismissed = dismissState.gestureState as? FlickToDismissState.GestureState.Dismissing

    if (dismissed != null) {
        // Keyed on the state instance: a new instance restarts the delay, and leaving composition
        // cancels it before onDismiss runs.
        LaunchedEffect(dismissed) {
            // Wait a quarter of the reported duration before notifying.
            delay(dismissed.animationDuration / 4)
            withContext(Dispatchers.Main) {
                onDismiss()
            }
        }
    }
}

@Composable
internal fun Dismissible(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val dismissState = rememberFlickToDismissState(rotateOnDrag = false)
    DismissWatcher(dismissState, onDismiss)

    FlickToDismiss(
        dismissState,
        Modifier.drawBehind {
            drawRect(
                color = Color.Black,
                alpha = FastOutSlowInEasing.transform(1f - dismissState.offsetFraction)
            )
        },
        content
    )
}

@Composable
internal fun SubsamplingImage(
    image: Image,
    focusedState: State<Boolean>,
    onClick: () -> Unit
) {
    val zoomableState = rememberZoomableState(ZoomSpec(preventOverOrUnderZoom = false))

    // Reset the zoom whenever the image is zoomed while not focused.
    LaunchedEffect(zoomableState, focusedState) {
        // snapshotFlow emits only when the boolean changes, so the reset runs once per switch to
        // true.
        snapshotFlow {
            // A null zoom counts as 0f, so it never triggers a reset.
            val zoom = zoomableState.zoomFraction ?: 0f
            zoom > 0f && !focusedState.value
        }
            .collect { shouldReset ->
                if (shouldReset) {
                    zoomableState.resetZoom(withAnimation = false)
                }
            }
    }

    // The image is fetched through the app's loader into its disk cache, and that file is what
    // the sub-sampling image decodes tile by tile.
    val path by produceState<Path?>(null, image) { value = fetchImageFile(image) }

    Box(
        modifier = Modifier.fillMaxSize().zoomable(zoomableState, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        path?.let { file ->
            SubSamplingImage(
                state = rememberSubSamplingImageState(SubSamplingImageSource.file(file), zoomableState),
                modifier = Modifier.fillMaxSize(),
                contentDescription = null,
            )
        }
    }
}

/**
 * The file of [image]: a local file as it is, otherwise the copy in the loader's disk cache once
 * it is loaded, or the app's file cache's (the request's data became its path); null when it
 * fails to load or is not cached on disk.
 */
private suspend fun fetchImageFile(image: Image): Path? {
    val uri = image.uri ?: return null
    if (uri.scheme == "file") return uri.path?.toPath()
    val loader = ImageLoader.getLoader()
    val result = loader.execute(ImageLoader.createRequest(image)) as? SuccessResult ?: return null
    val key = result.diskCacheKey ?: return (result.request.data as? String)?.toPath()
    return withContext(Dispatchers.IO) { loader.diskCache?.openSnapshot(key)?.use { it.data } }
}
