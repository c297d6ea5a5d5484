package app.ui.compose

import I.E0_2
import I.u_2
import androidx.compose.runtime.Composable
import app.ui.chips.VectorIcon
import k0.S_2
import k0.x0_2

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
        vector = Vectors.Close,
        tint = S_2.a().current,
    )
  }

  /**
   * Click handler is empty; the button reuses closeIcon as content, so one icon lambda is shared.
   */
  val closeAction: @Composable E0_2.() -> Unit = {
    x0_2.a(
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
