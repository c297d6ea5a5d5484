/*
 * Shows a centred progress spinner only after a wait. A remembered flag starts false, an effect
 * sets it after delayMillis, and the flag drives a fade-in. If the caller removes this composable
 * before the wait ends, nothing is ever drawn.
 */
package app.ui.chips

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun DelayedProgressIndicator(
  delayMillis: Long = 500L,
  modifier: Modifier = Modifier,
) {
  // Remembered, so it survives recomposition, but it starts false again on each new entry into the
  // composition.
  var isVisible by remember { mutableStateOf(false) }
  Box(
    modifier = modifier,
    contentAlignment = Alignment.Center,
  ) {
    // The indicator only appears once the delay has passed.
    LaunchedEffect(Unit) {
      delay(delayMillis)
      isVisible = true
    }
    AnimatedVisibility(
      visible = isVisible,
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      // The track is transparent, so only the moving arc is drawn.
      CircularProgressIndicator(
        color = MaterialTheme.colorScheme.primary,
        strokeWidth = 5.dp,
        trackColor = Color.Transparent,
        strokeCap = StrokeCap.Round,
      )
    }
  }
}
