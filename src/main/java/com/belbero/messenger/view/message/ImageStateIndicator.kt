/*
 * Draws a round, translucent overlay centred over its parent that reflects an image's transfer
 * state. It shows an indeterminate ring for Downloading, the same ring with a cancel button for
 * AwaitingUpload, a ring that tracks upload progress with a cancel button for Uploading, and a
 * retry button for UploadingError. The progress argument sets only the overlay's opacity.
 * Cross-fades run only when the state's class changes. Callers supply the cancel and retry
 * callbacks, which are bound to 48dp tap targets.
 */
package com.belbero.messenger.view.message

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import app.R
import app.ui.chips.showVectorIcon
import androidx.compose.foundation.clickable

/**
 * The progress parameter drives alpha only; the upload ring reads its value from
 * Uploading.progress instead. A progress of 0 makes the disc invisible, but alpha does not disable
 * clickable, so the buttons still receive taps.
 */
@Composable
internal fun Indicator(
    state: ImageState,
    progress: Float,
    onCancel: () -> Unit,
    onRetry: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // remember keeps one Color across recompositions, since the value never changes.
        val backgroundColor = remember { Color.Black.copy(alpha = 0.32f) }
        // sizeIn sets only a maximum, and the content fills that maximum, so the disc is at most
        // 48dp. Alpha comes before the clips, so it fades the background and every icon together.
        Box(
            modifier = Modifier
                .sizeIn(maxWidth = 48.dp, maxHeight = 48.dp)
                .alpha(progress)
                .clip(CircleShape)
                .clipToBounds()
                .background(backgroundColor, CircleShape)
        ) {
            // The 300ms fade-in and 220ms fade-out start together, so for a short time both the
            // old and new content are visible.
            AnimatedContent(
                targetState = state,
                transitionSpec = {
                    fadeIn(animationSpec = tween(durationMillis = 300, delayMillis = 0)) togetherWith
                        fadeOut(animationSpec = tween(durationMillis = 220))
                },
                // Animate only when the kind of state changes, not on every progress update
                contentKey = { it::class }
            ) { state ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Data-class states carry data while Hidden is a single object, so Hidden is
                    // matched by equality rather than by is.
                    when (state) {
                        is ImageState.Downloading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(36.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.5.dp,
                                trackColor = Color.Transparent,
                                strokeCap = StrokeCap.Round
                            )
                        }

                        is ImageState.AwaitingUpload -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(36.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.5.dp,
                                trackColor = Color.Transparent,
                                strokeCap = StrokeCap.Round
                            )
                            // Box stacks its children, so this 48dp tap area and its 24dp icon sit
                            // on top of the spinning ring.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable(onClick = onCancel),
                                contentAlignment = Alignment.Center
                            ) {
                                showVectorIcon(
                                    R.drawable.ic_cancel,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }

                        is ImageState.Uploading -> {
                            // This content stays in composition while only progress changes,
                            // because contentKey is the class. That lets the animation follow each
                            // new target instead of restarting. For example, a jump from 0.4 to
                            // 0.6 sweeps the ring linearly over 100ms.
                            val animatedProgress by animateFloatAsState(
                                targetValue = state.progress,
                                animationSpec = tween(durationMillis = 100, easing = LinearEasing)
                            )
                            // The determinate ring is 38dp, slightly larger than the 36dp
                            // indeterminate rings in the other states.
                            CircularProgressIndicator(
                                progress = { animatedProgress },
                                modifier = Modifier.size(38.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.5.dp,
                                trackColor = Color.Transparent,
                                strokeCap = StrokeCap.Round
                            )
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable(onClick = onCancel),
                                contentAlignment = Alignment.Center
                            ) {
                                showVectorIcon(
                                    R.drawable.ic_cancel,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }

                        is ImageState.UploadingError -> {
                            // UploadingError shows no ring, only a retry target the same size as
                            // the cancel targets.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable(onClick = onRetry),
                                contentAlignment = Alignment.Center
                            ) {
                                showVectorIcon(
                                    R.drawable.ic_retry,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }

                        // Hidden adds nothing inside the disc, but the disc's background is still
                        // drawn at the current alpha.
                        ImageState.Hidden -> {}
                    }
                }
            }
        }
        // The Spacer is drawn last, but it has no drawing or pointer input. It neither covers the
        // disc nor takes its taps.
        Spacer(modifier = Modifier.fillMaxSize())
    }
}
