/*
 * Holds reusable composable lambdas that render a localized search icon description as Text inside
 * a column.
 */
package Dc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import resources.SearchStrings

internal object SearchScreenSingletons {
  val iconContent: @Composable ColumnScope.() -> Unit = {
    Text(stringResource(SearchStrings.searchIconDescription))
  }

  /**
   * Identical to iconContent except that it reads the alternate description string resource.
   */
  val altIconContent: @Composable ColumnScope.() -> Unit = {
    Text(stringResource(SearchStrings.searchAltIconDescription))
  }
}
