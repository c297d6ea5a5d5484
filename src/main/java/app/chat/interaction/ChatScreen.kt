package app.chat.interaction

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.message.task.MessageTask
import app.message.task.PinnedData
import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.model.call.VideoRoom
import datapoint.FetcherState
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import ui.bottomsheet.BottomSheetActions
import kotlin.coroutines.resume

/**
 * Holds only nested callback classes; each one wraps a single call so it can be passed where a
 * function object or a dialog listener is expected.
 */
class ChatScreen(
) {

    /**
     * Forwards each list of typer strings to the toolbar view held by the binder, unchanged.
     */
    private class TypersCollector(
        private val binder: ViewBinder<ChatToolbarView>
    ) {

        suspend operator fun invoke(typers: List<String>) {
            binder.view.setTypers(typers)
        }
    }

    /**
     * Passes each video room it receives straight to the toolbar view.
     */
    private class VideoRoomCollector(
        private val binder: ViewBinder<ChatToolbarView>
    ) {

        suspend operator fun invoke(room: VideoRoom) {
            binder.view.setVideoRoom(room)
        }
    }

    /**
     * Passes each pinned-data value it receives straight to the toolbar view.
     */
    private class PinnedDataCollector(
        private val binder: ViewBinder<ChatToolbarView>
    ) {

        suspend operator fun invoke(pinnedData: PinnedData) {
            binder.view.setPinnedData(pinnedData)
        }
    }

    internal class NetworkStateCollector(
        private val binder: ViewBinder<ChatToolbarView>
    ) {

        suspend operator fun invoke(state: FetcherState) {
            // Maps the fetcher state to a string id, or to null for DEFAULT. Because this when is
            // used as an expression with no else branch, it must cover every FetcherState value,
            // so adding a new value stops compilation here until it is mapped.
            val id = when (state) {
                FetcherState.DEFAULT -> null
                FetcherState.CONNECTING -> ScheduleStrings.connecting
                FetcherState.UPDATING -> ScheduleStrings.updating
            }
            binder.view.setNetworkState(id)
        }
    }

    /**
     * Cancels the dialog whatever the cause, including null, so the dialog does not outlive the
     * coroutine waiting on it.
     */
    private class JobCancelHandler(
        private val dialog: AlertDialog
    ) : (Throwable?) -> Unit {

        override fun invoke(cause: Throwable?) {
            dialog.cancel()
        }
    }

    /**
     * The confirm listener resumes with true and the decline listener with false. Together with
     * DialogCancelListener they turn the dialog into a suspending yes/no answer. A
     * CancellableContinuation may be resumed only once, so each answer must reach it through just
     * one of these listeners.
     */
    private class ConfirmClickListener(
        private val continuation: CancellableContinuation<Boolean>
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            continuation.resume(true)
        }
    }

    private class DeclineClickListener(
        private val continuation: CancellableContinuation<Boolean>
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            continuation.resume(false)
        }
    }

    /**
     * A cancelled dialog counts as a decline and resumes the continuation with false.
     */
    private class DialogCancelListener(
        private val continuation: CancellableContinuation<Boolean>
    ) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            continuation.resume(false)
        }
    }

    /**
     * Suspends until chat.selectReactionInPicker() returns an emoji, then adds it as a reaction to
     * the task's message id. The scope argument is not used.
     */
    private class EmojiReactionSender(
        private val chat: co.quateto.messenger.ChatScreen,
        private val task: MessageTask
    ) {

        suspend operator fun invoke(scope: CoroutineScope) {
            chat.viewModel.addReactionWithAction(
                messageId = task.message.id,
                emoji = chat.selectReactionInPicker(),
            )
        }
    }

    /**
     * Gets the thread deeplink for the task from the view model, then navigates to it.
     */
    private class MessageSender(
        private val chat: co.quateto.messenger.ChatScreen,
        private val task: MessageTask
    ) {

        suspend operator fun invoke(scope: CoroutineScope) {
            val deeplink = chat.viewModel.threadChatDeeplink(task)
            chat.navigate(deeplink)
        }
    }

    private class DraftSender(
        private val chat: co.quateto.messenger.ChatScreen
    ) {

        suspend operator fun invoke(scope: CoroutineScope) {
            val deeplink = chat.viewModel.parentChatDeeplink()
            // parentChatDeeplink can return null; in that case no navigation happens.
            if (deeplink != null) {
                chat.navigate(deeplink)
            }
        }
    }

    /**
     * This action and the two below each hand the task's message to one view-model call and return
     * that call's result.
     */
    private class MessageEditAction(
        private val chat: co.quateto.messenger.ChatScreen,
        private val task: MessageTask
    ) {

        suspend operator fun invoke() =
            chat.viewModel.editMessage(task.message)
    }

    private class MessagePinAction(
        private val chat: co.quateto.messenger.ChatScreen,
        private val task: MessageTask
    ) {

        suspend operator fun invoke() =
            chat.viewModel.replyTo(task.message)
    }

    private class MessageDeleteAction(
        private val chat: co.quateto.messenger.ChatScreen,
        private val task: MessageTask
    ) {

        suspend operator fun invoke() =
            chat.viewModel.copyMessage(task.message)
    }

    /**
     * Hands confirmDelete the context taken from the bottom-sheet actions, together with the
     * task's message.
     */
    private class DeleteAccessAction(
        private val chat: co.quateto.messenger.ChatScreen,
        private val actions: BottomSheetActions,
        private val task: MessageTask
    ) {

        suspend operator fun invoke(scope: CoroutineScope) {
            chat.confirmDelete(actions.context, task.message)
        }
    }

    /**
     * Does the same as JobCancelHandler and is paired with the Thread listeners below. Cancelling
     * the dialog here also triggers ThreadDialogCancelListener.
     */
    private class ThreadJobCancelHandler(
        private val dialog: AlertDialog
    ) : (Throwable?) -> Unit {

        override fun invoke(cause: Throwable?) {
            dialog.cancel()
        }
    }

    /**
     * Resumes with true on a click. This group has no decline listener, so false comes only from
     * ThreadDialogCancelListener.
     */
    private class ThreadConfirmClickListener(
        private val continuation: CancellableContinuation<Boolean>
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            continuation.resume(true)
        }
    }

    /**
     * Resumes with false when the dialog is cancelled, whether by the user or by
     * ThreadJobCancelHandler.
     */
    private class ThreadDialogCancelListener(
        private val continuation: CancellableContinuation<Boolean>
    ) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            continuation.resume(false)
        }
    }
}
