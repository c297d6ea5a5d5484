/*
 * Shows a pulsing-ring animation while the view model switches to the workspace with the given id,
 * then navigates on to the deeplinks the view model sends back. The constructor arguments are
 * stored in a Bundle, and the secondary constructor rebuilds the screen from that Bundle. The
 * shared loading flow connects the parts: onAttach sets it to true and starts the switch,
 * handleAction sets it to false when a DeeplinkAction arrives, and ComposeContent fades the whole
 * layout in or out from it. The view model's events reach handleAction only because onAttach
 * passes them to handleActions.
 */
package workspace.screen.select

import actions2.DeeplinkAction
import actions2.UiAction
import android.os.Bundle
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import app.deeplink.Deeplink
import app.navigation.ComposableScreen
import app.navigation.DeeplinkRegistry
import app.phone.isAtLeastTiramisu
import app.workspaces.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * 切换工作台
 */
class SwitchWorkspaceScreen(
    val id: Long,
    val next: Deeplink
) : ComposableScreen(
    bundleOf(
        ARG_ID to id,
        ARG_NEXT to next
    )
) {
    /**
     * These Bundle keys are used both when the screen writes its arguments and when the Bundle
     * constructor reads them back, so the two sides must stay in sync.
     */
    private companion object {
        const val ARG_ID = "ARG_ID"
        const val ARG_NEXT = "ARG_NEXT"

        /**
         * This is the ring's starting border width in dp. The border shrinks linearly to 0 as the
         * ring expands.
         */
        private const val PADDING_DP = 8
    }

    /**
     * getLong returns 0 when the id key is missing, but a missing deeplink throws
     * IllegalStateException. The typed getParcelable overload is used from API 33 on, and older
     * versions fall back to the deprecated untyped call.
     */
    constructor(bundle: Bundle) : this(
        id = bundle.getLong(ARG_ID),
        next = (if (isAtLeastTiramisu()) {
            bundle.getParcelable(ARG_NEXT, Deeplink::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Deeplink>(ARG_NEXT)
        }) ?: throw IllegalStateException("No parcelable in the bundle with key $ARG_NEXT")
    )

    private val viewModel by inject<SwitchWorkspaceViewModel>()
    /**
     * This starts as false, so nothing is drawn until onAttach sets it to true. Because the value
     * changes after the first frame, AnimatedVisibility plays its fadeIn.
     */
    private val loading = MutableStateFlow(false)

    override fun onAttach(view: View) {
        super.onAttach(view)
        // loading is set before the switch call, so the overlay is already fading in while the
        // switch runs.
        mainScope.launch {
            loading.value = true
            viewModel.switchWorkspace(id, next)
        }

        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is DeeplinkAction -> {
                // After the first 350 ms wait, loading is set to false, which starts the fade-out.
                // The second 350 ms wait gives that fade time to play before navigation replaces
                // this screen, about 700 ms in total.
                mainScope.launch {
                    delay(350)
                    loading.value = false
                    delay(350)
                    // Each link to its navigator, as MainActivity replays a group: the first
                    // (InitialRoute) replaces this screen, whose own navigate then drops the rest.
                    action.deeplink.forEach { get<DeeplinkRegistry>().findNavigator(this)?.navigate(router, this, false) }
                }
            }

            else -> {}
        }
    }

    @Composable
    override fun ComposeContent() {
        val loading by loading.collectAsState()

        // circleAlpha runs from 0 to 1 over 2000 ms after an 800 ms delay and then restarts. The
        // FastForward start offset of 800 skips the first cycle's delay, so the ring starts moving
        // at once.
        val infiniteTransition = rememberInfiniteTransition(label = "CircleTransition")
        val circleAlpha by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2000, delayMillis = 800, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(800, StartOffsetType.FastForward)
            ), label = "CircleProgress"
        )
        // radius is a one-shot animation from 0 to 1 over 800 ms, starting after 2400 ms, and it
        // drives the caption's fade and slide. Because LaunchedEffect is keyed on Unit, it runs
        // only when ComposeContent first enters composition, not on recomposition.
        val radius = remember { Animatable(0f) }
        LaunchedEffect(key1 = Unit) {
            radius.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 800,
                    delayMillis = 2400
                )
            )
        }

        AnimatedVisibility(
            visible = loading,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Box(
                    modifier = Modifier.size(192.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The ring grows while it fades and its border thins. For example, at
                    // circleAlpha 0.5 the opacity is 0.5, the border is 4 dp and the requested
                    // size is 112 dp. The 192 dp parent constrains size, so from about 0.86 onward
                    // the ring stays at 192 dp while it keeps fading.
                    val alpha = 1 - circleAlpha
                    val padding = (PADDING_DP - circleAlpha * PADDING_DP).dp
                    Box(
                        modifier = Modifier
                            .alpha(alpha)
                            .size((224 * circleAlpha).dp)
                            .border(
                                padding,
                                MaterialTheme.colorScheme.primary,
                                CircleShape
                            )
                    )

                    // Color.Unspecified leaves the drawable's own colors untinted.
                    Icon(
                        painter = painterResource(R.drawable.ic_switch_workspace),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.Unspecified
                    )
                }

                Text(
                    modifier = Modifier
                        .offset {
                            // Offset is computed in the lambda during layout, so changes to
                            // radius.value do not cause recomposition. At radius 0 the caption
                            // sits 16 dp lower, at 0.5 it sits 8 dp lower, and at 1 it reaches its
                            // resting place.
                            val padding = 16.dp.roundToPx()
                            IntOffset(
                                x = 0,
                                y = padding - (padding * radius.value).toInt()
                            )
                        }
                        .alpha(radius.value),
                    text = stringResource(R.string.switching_workspace),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }

}
