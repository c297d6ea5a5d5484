package app.ui.compose

import androidx.compose.foundation.layout.ColumnScope as u_2
import androidx.compose.foundation.layout.RowScope as E0_2
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import app.R
import androidx.compose.runtime.Composable
import app.ui.chips.VectorIcon

// Composable lambdas shared by SimpleAppbar and its preview.
internal object SimpleAppbarSingletons {
  val emptyActions: @Composable E0_2.() -> Unit = {
    Unit
  }

  val secondEmptyActions: @Composable E0_2.() -> Unit = {
    Unit
  }

  val closeIcon: @Composable () -> Unit = {
    VectorIcon(
        iconId = R.drawable.ic_close,
        tint = LocalContentColor.current,
    )
  }

  /**
   * Click handler is empty; the button reuses closeIcon as content, so one icon lambda is shared.
   */
  val closeAction: @Composable E0_2.() -> Unit = {
    IconButton(
        onClick = { },
        content = closeIcon,
    )
  }

  /**
   * Preview shows a title with the close action.
   */
  val previewContent: @Composable u_2.() -> Unit = {
    SimpleAppbar(
        title = "Тулбар на каждый день",
        actions = closeAction,
    )
  }
}
