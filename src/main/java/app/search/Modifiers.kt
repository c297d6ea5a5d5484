/*
 * Adds a clipped bottom shadow and trailing spacing only to the last item; other items get the
 * modifier unchanged.
 */
package app.search

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.layout.lastItemSpacing
import app.ui.modifiers.clipShadow

internal fun Modifier.paddingIfLast(last: Boolean): Modifier {
  if (!last) return this
  return clipShadow(clipBottom = 8.dp).lastItemSpacing()
}
