/*
 * Shows or hides the app divider with a fade animation driven by a single boolean.
 */
package app.belmero

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable

/**
 * Divider that fades in and out with [visible].
 */
@Composable
fun AnimatedDivider(visible: Boolean) {
    // The divider leaves composition only after the fade-out finishes.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        BelmeRoDivider()
    }
}
