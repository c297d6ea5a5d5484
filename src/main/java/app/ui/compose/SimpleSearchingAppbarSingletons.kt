package app.ui.compose

import androidx.compose.foundation.layout.RowScope as E0_2
import androidx.compose.runtime.Composable

internal object SimpleSearchingAppbarSingletons {
  /**
   * Kept in an object so every caller shares one empty lambda.
   */
  val emptySearchActions: @Composable E0_2.() -> Unit = {
    Unit
  }
}
