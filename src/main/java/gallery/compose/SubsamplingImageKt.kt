package gallery.compose

import A.M_2
import A.s0_2
import I.k_2
import I0.u0_2
import Yi.b_2
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import app.image.ImageLoader
import com.belbero.model.images.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.saket.telephoto.zoomable.p_2
import me.saket.telephoto.zoomable.rememberZoomableState

@Composable
internal fun DismissWatcher(
    dismissState: b_2,
    onDismiss: () -> Unit
) {
    // Any other state casts to null, so no effect is launched and onDismiss is never called for
    // it.
    val dismissed = dismissState.b() as? b_2.a_2.b_3

    if (dismissed != null) {
        // Keyed on the state instance: a new instance restarts the delay, and leaving composition
        // cancels it before onDismiss runs.
        LaunchedEffect(dismissed) {
            // Wait a quarter of the reported duration before notifying.
            delay(dismissed.a() / 4)
            withContext(Dispatchers.Main) {
                onDismiss()
            }
        }
    }
}

@Composable
internal fun Dismissible(
    onDismiss: () -> Unit,
    content: @Composable k_2.() -> Unit
) {
    val dismissState = Yi.a(rotateOnDrag = false)
    DismissWatcher(dismissState, onDismiss)

    Yi.a(
        dismissState,
        Modifier.drawBehind {
            drawRect(
                color = u0_2.b.a(),
                alpha = M_2.n().a(1f - dismissState.a())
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
    val zoomableState = rememberZoomableState(p_2(false))

    // Reset the zoom whenever the image is zoomed while not focused.
    LaunchedEffect(zoomableState, focusedState) {
        // snapshotFlow emits only when the boolean changes, so the reset runs once per switch to
        // true.
        snapshotFlow {
            // A null zoom counts as 0f, so it never triggers a reset.
            val zoom = zoomableState.m() ?: 0f
            zoom > 0f && !focusedState.value
        }
            .collect { shouldReset ->
                if (shouldReset) {
                    zoomableState.d(s0_2())
                }
            }
    }

    Box(contentAlignment = Alignment.Center) {
        ej.a(
            ImageLoader.createRequest(image),
            null,
            Modifier.fillMaxSize(),
            dj.a(zoomableState),
            ImageLoader.getLoader(),
            onClick = { onClick() }
        )
    }
}
