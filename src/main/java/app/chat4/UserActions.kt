package app.chat4

import android.content.Context
import app.R
import com.belbero.model.user.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ui.bottomsheet.BottomSheetActions

/**
 * A screen that lists chat members and offers actions on one of them: [showUserActionsSheet]
 * shows a sheet with the actions [build] adds for [user], closed with [scope] if still open.
 */
interface UserActions {
    fun showUserActionsSheet(context: Context, scope: CoroutineScope, user: User, build: (UserActionsSheet) -> Unit) {
        val sheet = UserActionsSheet(context)
        sheet.setTitle(user.displayName())
        build(sheet)
        // A sheet without actions is not shown.
        if (!sheet.hasNoActions()) {
            scope.coroutineContext[Job]?.invokeOnCompletion { sheet.dismiss() }
            sheet.show()
        }
    }
}

/** The member actions sheet; each action closes it before it runs. */
class UserActionsSheet(context: Context) : BottomSheetActions(context) {
    fun changeRole(onClick: () -> Unit) {
        addSimpleAction(R.drawable.ic_edit, R.string.chat_member_change_role) {
            dismiss()
            onClick()
        }
    }

    fun remove(onClick: () -> Unit) {
        addSimpleAction(R.drawable.ic_chat_action_leave, R.string.chat_member_remove) {
            dismiss()
            onClick()
        }
    }
}
