/*
 * Renders a borderless text input whose value the caller owns: edits go out through onTextChange
 * and appear only once the caller passes the new text back. The field and its hint share one Box,
 * colored from the theme's color scheme.
 */
package app.ui.compose

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.TextStyle

@Composable
fun HintedTextField(
  text: String,
  hint: String,
  onTextChange: (String) -> Unit,
  textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
  modifier: Modifier = Modifier,
  singleLine: Boolean = true,
) {
  val beig= MaterialTheme.colorScheme
  // The Box animates its own size changes over 100 ms, while the caller's modifier goes to the
  // inner field rather than here.
  Box(
    modifier = Modifier.animateContentSize(
      tween(100),
    ),
    contentAlignment = Alignment.CenterStart,
  ) {
    BasicTextField(
      value = text,
      onValueChange = onTextChange,
      modifier = modifier.fillMaxWidth(),
      textStyle = textStyle.copy(
        color = beig.onSurface,
      ),
      singleLine = singleLine,
      cursorBrush = SolidColor(
        beig.primary,
      ),
    )

    // The hint is drawn over the field only while it is empty.
    if (text.isEmpty()) {
      // The hint uses the same textStyle as the field and is aligned CenterStart, so it sits where
      // typed text begins.
      Text(
        text = hint,
        color = beig.onSurfaceVariant,
        style = textStyle,
      )
    }
  }
}
