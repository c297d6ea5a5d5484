/*
 * Provides one AnimatedVisibility content lambda that draws a 16 dp primary-colored circle with
 * the text "4" centered inside it in onPrimary.
 */
package app.animation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.dp

internal object Animation2Singletons {
    /**
     * Modifier order matters here. size fixes a 16 dp box, background paints the circle across
     * that whole box, and only then wrapContentSize centers the text. In that order the circle
     * does not shrink to the text's own bounds.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        val textStyle = MaterialTheme.typography.bodyLarge
        val color = MaterialTheme.colorScheme.run { onPrimary }
        val backgroundColor = MaterialTheme.colorScheme.run { primary }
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
