/*
 * Holds one no-op RowScope composable, shared as an empty actions slot.
 */
package app.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object SimpleSearchingAppbarSingletons {
  val emptySearchActions: @Composable RowScope.() -> Unit = {
    Unit
  }
}
