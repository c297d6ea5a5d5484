/*
 * Holds composable lambdas as object properties, so callers get the same lambda instances each
 * time instead of new ones. previewContent places closeAction, which wraps closeIcon, into a
 * SimpleAppbar.
 */
package app.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import app.R
import androidx.compose.runtime.Composable
import app.ui.chips.VectorIcon

// Composable lambdas shared by SimpleAppbar and its preview.
internal object SimpleAppbarSingletons {
  val emptyActions: @Composable RowScope.() -> Unit = {
    Unit
  }

  /**
   * This has the same no-op body as emptyActions but is a distinct lambda object.
   */
  val secondEmptyActions: @Composable RowScope.() -> Unit = {
    Unit
  }

  /**
   * The tint reads LocalContentColor, so the icon takes whatever content color its container
   * provides.
   */
  val closeIcon: @Composable () -> Unit = {
    VectorIcon(
        iconId = R.drawable.ic_close,
        tint = LocalContentColor.current,
    )
  }

  val closeAction: @Composable RowScope.() -> Unit = {
    IconButton(
        onClick = { },
        content = closeIcon,
    )
  }

  val previewContent: @Composable ColumnScope.() -> Unit = {
    SimpleAppbar(
        title = "Тулбар на каждый день",
        actions = closeAction,
    )
  }
}
