/*
 * Shows a Material dialog that lists the workspaces of all stored accounts and suspends until the
 * user picks one, then returns that workspace's profile id. Each item click launches in the
 * caller's scope and compares the clicked workspace with the current selection from the
 * IdTokenStore. It then either cancels the continuation or resumes it and dismisses the dialog.
 * Cancelling the dialog also cancels the continuation, so the caller gets a CancellationException
 * instead of a value. Cancelling the caller's coroutine dismisses the dialog.
 */
package workspaces

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import app.adapters.ItemAdapter
import app.listcontroller.Decorations
import app.listcontroller.ListItemDecoration
import app.store.IdTokenStore
import theme.Dimens
import app.workspaces.ViewIdRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.repository.account.AccountDataStore
import com.belbero.workspaces.item.SimpleWorkspaceItem
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ui.view.resolveColor

object WorkspaceSelector : KoinComponent {

    private val accountRepository by inject<AccountDataStore>()
    private val workspaceService by inject<IdTokenStore>()

    suspend fun showAndSelect(
        context: Context,
        scope: CoroutineScope,
    ): Long? {
        // Flattens every account's workspaces into one list and gives each item divider = true.
        // The first item's decorations are then replaced by a plain Decorations(), so it has no
        // divider flag.
        val workspaces = accountRepository.firstValue()
            .flatMap { it.workspaces }
            .map { SimpleWorkspaceItem(it, decorations = Decorations(divider = true)) }
            .apply { firstOrNull()?.decorations = Decorations() }

        val contentAdapter = ItemAdapter<DecoratedItem<*>>().also { it.set(workspaces) }

        return suspendCancellableCoroutine { continuation ->
            var alertDialog: Dialog? = null

            val recyclerView = RecyclerView(context).apply {
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)

                addItemDecoration(
                    ListItemDecoration(
                        context,
                        Dimens.dividerColor.resolveColor(context),
                    )
                )

                // The FastAdapter wraps the item adapter at index 0 so that the workspace click
                // hook can be attached to it.
                val clickGuard = FastAdapter<DecoratedItem<*>>()
                clickGuard.addAdapter(0, contentAdapter)
                clickGuard.addEventHook(SimpleWorkspaceItem.createClickHook(WorkspaceItemListener(scope, continuation) { alertDialog }))

                adapter = clickGuard
            }

            alertDialog = MaterialAlertDialogBuilder(context)
                .setTitle(ViewIdRes.dialogTitle)
                .setView(recyclerView)
                .setOnCancelListener(CancelListener(continuation))
                .show()

            // If the suspending caller is cancelled, the dialog is dismissed. This also runs when
            // a click cancels the continuation.
            continuation.invokeOnCancellation(DismissOnErrorListener(alertDialog))
        }
    }

    private class DismissOnErrorListener(
        private val dialog: Dialog?,
    ) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            (dialog as AlertDialog?)?.dismiss()
        }
    }

    private class CancelListener(
        private val continuation: CancellableContinuation<Long?>,
    ) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            // A back press or an outside tap lands here, so showAndSelect ends with a
            // CancellationException.
            continuation.cancel()
        }
    }

    private class WorkspaceItemListener(
        private val scope: CoroutineScope,
        private val continuation: CancellableContinuation<Long?>,
        private val dialog: () -> Dialog?,
    ) : (SimpleWorkspaceItem) -> Unit {

        override fun invoke(item: SimpleWorkspaceItem) {
            scope.launch {
                val selectedWorkspace = workspaceService.firstValue()
                // Tapping the workspace that is already selected counts as cancellation, not as a
                // new choice.
                if (selectedWorkspace.id == item.workspace.profile.id) {
                    continuation.cancel()
                    return@launch
                }

                // A fast second click, or a cancellation that has already happened, leaves the
                // continuation inactive. Resuming it again would throw.
                if (!continuation.isActive) return@launch
                continuation.resume(item.workspace.profile.id)
                // The dismiss comes after resume. A programmatic dismiss does not fire the
                // OnCancelListener, so the resumed continuation is not cancelled.
                dialog()?.dismiss()
            }
        }
    }
}
