// Stand-in for telephoto's flick-to-dismiss module (me.saket.telephoto:flick), which the registry
// does not serve (flick-android asked, not found): content dragged vertically past a share of its
// height, or flung, leaves the screen and reports Dismissing; otherwise it springs back. Only what
// the gallery calls.
package me.saket.telephoto.flick

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class FlickToDismissState internal constructor(
    private val dismissThresholdRatio: Float,
    internal val rotateOnDrag: Boolean,
) {
    internal val offset = Animatable(0f)
    internal var contentHeight by mutableStateOf(0)

    var gestureState: GestureState by mutableStateOf(GestureState.Idle)
        internal set

    /** How far the content is dragged, as a share of its height: 0 at rest, 1 gone. */
    val offsetFraction: Float
        get() = if (contentHeight == 0) 0f else (abs(offset.value) / contentHeight).coerceIn(0f, 1f)

    internal fun shouldDismiss(velocity: Float): Boolean =
        offsetFraction >= dismissThresholdRatio || abs(velocity) > FLING_VELOCITY

    sealed interface GestureState {
        data object Idle : GestureState
        data object Dragging : GestureState
        data object Resetting : GestureState
        data class Dismissing(val animationDuration: Duration) : GestureState
    }

    private companion object {
        const val FLING_VELOCITY = 3000f
    }
}

@Composable
fun rememberFlickToDismissState(
    dismissThresholdRatio: Float = 0.15f,
    rotateOnDrag: Boolean = true,
): FlickToDismissState = remember { FlickToDismissState(dismissThresholdRatio, rotateOnDrag) }

@Composable
fun FlickToDismiss(
    state: FlickToDismissState,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    val draggableState = rememberDraggableState { delta ->
        scope.launch { state.offset.snapTo(state.offset.value + delta) }
    }
    Box(
        modifier = modifier
            .onSizeChanged { state.contentHeight = it.height }
            .draggable(
                state = draggableState,
                orientation = Orientation.Vertical,
                onDragStarted = { state.gestureState = FlickToDismissState.GestureState.Dragging },
                onDragStopped = { velocity ->
                    if (state.shouldDismiss(velocity)) {
                        val duration = 200.milliseconds
                        state.gestureState = FlickToDismissState.GestureState.Dismissing(duration)
                        val target = if (state.offset.value < 0f) -state.contentHeight.toFloat() else state.contentHeight.toFloat()
                        state.offset.animateTo(target, tween(duration.inWholeMilliseconds.toInt()))
                    } else {
                        state.gestureState = FlickToDismissState.GestureState.Resetting
                        state.offset.animateTo(0f)
                        state.gestureState = FlickToDismissState.GestureState.Idle
                    }
                },
            ),
    ) {
        Box(
            modifier = Modifier.graphicsLayer {
                translationY = state.offset.value
                if (state.rotateOnDrag) rotationZ = state.offsetFraction * 10f
            },
            content = content,
        )
    }
}
