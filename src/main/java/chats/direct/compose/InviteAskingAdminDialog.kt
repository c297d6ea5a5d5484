/*
 * Shows an alert dialog only while the caller's boolean state is true, taking its title, body and
 * button label from InviteAskingAdminDialogSingletons.
 */
package chats.direct.compose

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun InviteAskingAdminDialog(dialogVisibilityState: MutableState<Boolean>) {
  // Dismissing and confirming both set the state to false, which drops the dialog on the next
  // recomposition.
  if (dialogVisibilityState.value) {
    AlertDialog(
      onDismissRequest = { dialogVisibilityState.value = false },
      confirmButton = {
        TextButton(
          onClick = { dialogVisibilityState.value = false },
          content = InviteAskingAdminDialogSingletons.lambda1
        )
      },
      title = InviteAskingAdminDialogSingletons.lambda2,
      text = InviteAskingAdminDialogSingletons.lambda3
    )
  }
}
