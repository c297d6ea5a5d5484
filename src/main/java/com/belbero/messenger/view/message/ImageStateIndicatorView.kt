/*
 * Hosts a Compose image status indicator inside a view hierarchy and ties the view's own
 * visibility to the current ImageState. Setting imageState recomposes Content. Content fades an
 * alpha between 0 and 1 and passes it, with the click callbacks, to Indicator.
 */
package com.belbero.messenger.view.message

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import ui.theme.AppTheme

class ImageStateIndicatorView(
    context: Context,
    attrs: AttributeSet?,
) : AbstractComposeView(context, attrs) {

    var imageState by mutableStateOf(ImageState.Hidden as ImageState)
    var visible by mutableStateOf(false)
    private var onCancelClick: () -> Unit by mutableStateOf({})
    private var onRetryClick: () -> Unit by mutableStateOf({})

    init {
        // Disposing on detach or on release from a pool means a recycled or detached view drops
        // its composition.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
    }

    fun setCancelListener(block: () -> Unit) {
        onCancelClick = block
    }

    fun setRetryListener(block: () -> Unit) {
        onRetryClick = block
    }

    @Composable
    override fun Content() {
        AppTheme {
            // Every state other than Hidden targets full alpha. For example, Uploading(0.4f)
            // animates toward 1f over 200 ms.
            val alpha by animateFloatAsState(
                targetValue = when (imageState) {
                    ImageState.Hidden -> 0f
                    else -> 1f
                },
                animationSpec = tween(
                    durationMillis = 200,
                    easing = FastOutSlowInEasing
                ),
                finishedListener = {
                    if (imageState == ImageState.Hidden) setVisibility(GONE)
                }
            )

            // Keyed on imageState, so each change to a state other than Hidden makes the view
            // VISIBLE again and undoes an earlier GONE before the fade-in shows.
            LaunchedEffect(imageState) {
                if (imageState != ImageState.Hidden) setVisibility(VISIBLE)
            }

            Indicator(
                state = imageState,
                progress = alpha,
                onCancel = onCancelClick,
                onRetry = onRetryClick,
            )
        }
    }
}
