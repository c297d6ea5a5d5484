package app.animation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ui.Alignment
import graphics.ThemeColors
import material.MaterialTheme
import material.MaterialTextField.Text
import shapes.CircleShape
import text.TextAlign
import androidx.compose.animation.AnimatedVisibilityScope
import units.dp

internal object Animation2Singletons {
    /**
     * Draws a 16dp circular badge showing "4". size comes before background, so the circle fills
     * exactly the 16dp box. wrapContentSize then lets the text measure itself and sit centred
     * inside it.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        val textStyle = MaterialTheme.typography.bodyLarge
        val color = ThemeColors.palette.run { onPrimary }
        val backgroundColor = ThemeColors.palette.run { background }
        Text(
            modifier = Modifier.size(16.dp)
                .background(backgroundColor, CircleShape)
                .wrapContentSize(Alignment.Center),
            text = "4",
            style = textStyle,
            color = color,
            textAlign = TextAlign.Center
        )
    }
}
