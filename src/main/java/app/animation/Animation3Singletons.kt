/*
 * Provides one AnimatedVisibility content lambda that draws a plain 12 dp dot in the theme's
 * surfaceVariant color.
 */
package app.animation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.dp

internal object Animation3Singletons {
    /**
     * Spacer has no content of its own, so the circular background is the only thing drawn.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Spacer(
            Modifier.size(12.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
        )
    }
}
