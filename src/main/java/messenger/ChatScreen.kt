/*
 * Holds the chat screen's user actions as small private classes, each with a suspend invoke
 * operator that works through the screen. Most fetch the view model with viewModelOf() and either
 * call it directly or pass its result to handleAction. Others navigate to another screen using a
 * key built from chatParameters.chatId(), sometimes with isEditMode(). The dialog-gated actions
 * call confirmActionWithDialog first and touch the view model only when it returns true.
 */
package messenger

import Z4.d_2
import app.chat.id.ChatId
import extensions.confirmActionWithDialog
import app.message.task.ReplyDraft
import app.models.ChatPermissionsParcel
import app.navigation.BaseScreen
import app.navigation.BaseViewModel
import app.select.key.SelectionKey
import app.state.ViewState
import android.content.Context
import com.belbero.model.chat.Chat
import datetimepicker.createDateTimePicker
import kotlinx.coroutines.CoroutineScope

class ChatScreen : BaseScreen(), MessengerScreen {

    class DestroyOnCloseController(val viewModel: BaseViewModel) : d_2.e_2() {

        /**
         * Overriding k makes this controller destroy the view model it was given; the controller
         * argument itself is not read.
         */
        override fun k(controller: d_2) {
            viewModel.destroy()
        }
    }

    private class InteractionBlockFilter {

        /**
         * Returns true only for ViewState.MemberOrEditor; every other state yields false.
         */
        suspend operator fun invoke(state: ViewState) = state is ViewState.MemberOrEditor
    }

    private class ChatLoadAction(private val screen: ChatScreen, private val chat: Chat) {

        suspend operator fun invoke(chatId: Long) {
            // Pushes the captured chat into the view model and hands the returned result to
            // handleAction, so the screen reacts to the outcome of the update.
            screen.viewModelOf().updateChat(chat).let {
                screen handleAction it
            }
        }
    }

    private class ChatLoadRetryAction(private val screen: ChatScreen, private val chat: Chat) {

        suspend operator fun invoke(chatId: Long) {
            // Repeats the same update-then-handle steps as ChatLoadAction with the chat captured
            // at construction.
            screen.viewModelOf().updateChat(chat).let {
                screen handleAction it
            }
        }
    }

    private class ChatRefreshAction(private val screen: ChatScreen) {

        suspend operator fun invoke(consumer: Long) {
            screen.viewModelOf().loadInfo().let {
                screen handleAction it
            }
            // Runs only after loadInfo has returned and its result has been handled, so
            // refreshLayout finishes once the new info is processed.
            screen.refreshLayout.finishRefresh()
        }
    }

    private class ClearChatAction(private val screen: ChatScreen) {

        suspend operator fun invoke(unit: Long) {
            // Navigates with a SelectionKey built from the current chat id and the view model's
            // edit-mode flag.
            screen.navigate(SelectionKey(
                screen.chatParameters.chatId(), screen.viewModelOf().isEditMode(),
            ))
        }
    }

    private class ChatActionsChatIdLoader(private val screen: ChatScreen) {

        suspend operator fun invoke(consumer: Long) {
            // Builds the permissions parcel from the same chat id and edit-mode pair used for
            // selection.
            screen.navigate(ChatPermissionsParcel(
                screen.chatParameters.chatId(),
                screen.viewModelOf().isEditMode(),
            ))
        }
    }

    private class ArchiveChatAction(private val screen: ChatScreen) {
        suspend operator fun invoke(id: Long) {
            // Only the chat id is wrapped here; edit mode is not passed on.
            screen.navigate(ChatId(screen.chatParameters.chatId()))
        }
    }

    private class ThreadActionsRefresh(private val screen: ChatScreen) {

        suspend operator fun invoke(scope: CoroutineScope) {
            screen.viewModelOf().leaveChat()
        }
    }

    private class ScheduleExactAlarmCheck(
        private val screen: ChatScreen,
        private val context: Context,
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // refreshChat runs only when the user confirms the exact-alarm dialog; declining
            // leaves the view model untouched.
            if (context.confirmActionWithDialog(
                    ScheduleStrings.exactAlarmTitle,
                    ScheduleStrings.exactAlarmMessage,
                    ScheduleStrings.exactAlarmAction,
                )
            ) {
                screen.viewModelOf().refreshChat()
            }
        }
    }

    private class ScheduleNotificationCheck(
        private val screen: ChatScreen,
        private val context: Context,
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // shouldHideKeyboard is called only on confirmation of the notification dialog.
            if (context.confirmActionWithDialog(
                    ScheduleStrings.notificationTitle,
                    ScheduleStrings.notificationMessage,
                    ScheduleStrings.notificationAction,
                )
            ) {
                screen.viewModelOf().shouldHideKeyboard()
            }
        }
    }

    // Lets the user pick a new send time for the current scheduled draft.
    private class ScheduledDraftSender(
        private val screen: ChatScreen,
        private val replyDraft: ReplyDraft,
        private val context: Context?,
    ) {

        suspend operator fun invoke(scope: CoroutineScope) {
            // Without a draft there is nothing to reschedule, so it returns before any picker is
            // built.
            val currentDraft = replyDraft.draft ?: return
            val initialDateTime = currentDraft.nextSendAt
            // A null context also returns early, so no picker is created or shown without one.
            val resultPicker = context?.let { ctx ->
                ctx.createDateTimePicker(initialDateTime)
            } ?: return
            resultPicker.show()
            // A null result skips both hide and scheduling; a picked value first hides the picker,
            // then goes to scheduleSendAt.
            resultPicker.awaitDateTime()?.also {
                resultPicker.hide()
            }?.let { dateTime ->
                screen.viewModelOf().scheduleSendAt(dateTime)
            }
            // Reached whether or not a time was picked, so a shown picker is dismissed whenever
            // the steps above complete normally.
            resultPicker.dismiss()
        }
    }

    private class ChatNotificationToggle(private val screen: ChatScreen) {
        suspend operator fun invoke(muted: Boolean) {
            // Passes the flag through unchanged to the view model.
            screen.viewModelOf().muteNotifications(muted)
        }
    }
}
