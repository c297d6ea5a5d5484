package workspaces.dialog

import android.content.Context
import app.R
import chats.ChatInfo
import com.belbero.model.account.Account
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Asks to confirm logging out of [account], or of every account when it is null. A running call
 * is named in the message, since logging out ends it. [onConfirm] runs only on the confirm button.
 */
fun showLogoutDialog(context: Context, account: Account?, activeCall: ChatInfo?, onConfirm: () -> Unit) {
    val message = buildString {
        append(
            if (account != null) context.getString(R.string.logout_account_message, account.email)
            else context.getString(R.string.logout_all_message)
        )
        if (activeCall != null) {
            append("\n\n")
            append(context.getString(R.string.logout_active_call, activeCall.chatName))
        }
    }
    MaterialAlertDialogBuilder(context)
        .setTitle(R.string.logout)
        .setMessage(message)
        .setPositiveButton(R.string.logout) { _, _ -> onConfirm() }
        .setNegativeButton(R.string.cancel) { _, _ -> }
        .show()
}
