/*
 * Supplies the dialog's button label, title and body as stored composable lambdas, each rendering
 * one string resource in its own typography style. lambda4 and lambda5 each show the dialog
 * already open.
 */
package chats.direct.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.chats.direct.StringIds

internal object InviteAskingAdminDialogSingletons {
  /**
   * Has a RowScope receiver because TextButton's content slot expects one.
   */
  internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(StringIds.inviteAskingAdminConfirm),
      style = MaterialTheme.typography.labelLarge
    )
  }

  internal val lambda2 = @Composable {
    Text(
      text = stringResource(StringIds.inviteAskingAdminTitle),
      style = MaterialTheme.typography.headlineSmall
    )
  }

  internal val lambda3 = @Composable {
    Text(
      text = stringResource(StringIds.inviteAskingAdminText),
      style = MaterialTheme.typography.bodyMedium
    )
  }

  // Preview: dialog starts visible
  internal val lambda4 = @Composable {
    // remember keeps the state across recompositions, so closing the dialog persists rather than
    // resetting to true.
    val dialogVisibilityState = remember { mutableStateOf(true) }
    InviteAskingAdminDialog(dialogVisibilityState)
  }

  internal val lambda5 = @Composable {
    val dialogVisibilityState = remember { mutableStateOf(true) }
    InviteAskingAdminDialog(dialogVisibilityState)
  }
}
