/*
 * Shows a LazyColumn that fades and slides in when visible turns true and fades out over 150 ms
 * when it turns false. The list fills the available space over the theme background, and the
 * caller supplies its items, scroll state and padding.
 */
package app.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedLazyColumn(
  visible: Boolean,
  state: LazyListState = rememberLazyListState(),
  contentPadding: PaddingValues = PaddingValues(0.dp),
  modifier: Modifier = Modifier,
  content: LazyListScope.() -> Unit,
) {
  // The caller's modifier goes on the animated wrapper, not on the list, so sizing and placement
  // apply to the whole animated area.
  AnimatedVisibility(
    visible = visible,
    modifier = modifier,
    // Slides in from 5% of the full height.
    enter = fadeIn() + slideInVertically(initialOffsetY = { (it * 0.05).toInt() }),
    exit = fadeOut(animationSpec = tween(150)),
  ) {
    LazyColumn(
      state = state,
      contentPadding = contentPadding,
      modifier = Modifier.background(MaterialTheme.colorScheme.background).fillMaxSize(),
      content = content,
    )
  }
}
