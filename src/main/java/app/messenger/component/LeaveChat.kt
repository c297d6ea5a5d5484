package app.messenger.component

import actions2.UiAction
import actions2.SnackbarAction
import actions2.ToastAction
import datapoint.Result
import kotlinx.coroutines.flow.first

/**
 * Выходит из чата.
 *
 * @property component родительский компонент
 * @property chatId идентификатор чата
 */
internal class LeaveChat(
    private val component: CommonChatComponent,
    private val chatId: Long,
) {
    /**
     * После успеха берёт название текущего чата из [CommonChatComponent.chatFlow]
     * и показывает тост; при ошибке — snackbar с тем же названием и сообщением [ActionButtonKt.leaveChatError].
     */
    suspend fun run(): UiAction {
        // Any result other than Success, not only an error, takes the snackbar branch.
        val result = component.chatMembersRepository().leaveChat(chatId)
        val context = component.contextOf()
        return if (result is Result.Success) {
            // first() suspends until chatFlow emits, and the name is read after leaveChat, so it
            // is whatever chatFlow holds then.
            ToastAction(
                message = context.getString(
                    ActionButtonKt.leaveChatSuccess,
                    component.chatFlow().first().name,
                ),
            )
        } else {
            SnackbarAction(
                message = context.getString(
                    ActionButtonKt.leaveChatError,
                    component.chatFlow().first().name,
                ),
            )
        }
    }
}
