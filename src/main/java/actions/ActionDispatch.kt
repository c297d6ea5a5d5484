/*
 * Routes a download-related UI action to what it should show: a wait dialog launched in the
 * screen's main scope, a save to Downloads through the hosting AppCompat activity, or a bottom
 * sheet of attachment actions. The sheet's buttons are chosen from the task's state value read
 * once when the sheet is built, so later state changes do not alter an open sheet. Each button
 * forwards an AttachmentAction carrying the same task to the attachment view.
 */
package actions

import app.attachment.DownloadState
import app.attachments.AttachView
import app.attachments.AttachmentAction
import app.extensions.android.findAppCompatActivity
import app.navigation.BaseScreen
import app.navigation.viewContext
import storage.DrawableIds
import storage.ExportMessages
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection

fun BaseScreen.dispatchAction(
    action: DownloadActionMarker,
    component: AttachView
) {
    // Each branch does nothing when the screen has no view context (or no AppCompat activity, for
    // the save branch), so that action's show is never called and its result is never completed.
    when (action) {
        is DownloadAwaitAction -> {
            // Wait for changes
            viewContext?.let { context ->
                action.show(context, mainScope)
            }
        }

        is OpenUriAction -> {
            // Save file
            viewContext.findAppCompatActivity()?.let { activity ->
                action.show(activity)
            }
        }

        is AttachTaskHolder -> {
            // Display action panel
            viewContext?.let { context ->
                val state = action.attachTask.state.value
                val actionsSheet = BottomSheetActions(
                    context,
                    {},
                    SheetSection.ACTIONS,
                    false,
                )

                actionsSheet.setTitle(ExportMessages.actionsTitle)

                // If error, then show "Retry" action
                if (state is DownloadState.Error) {
                    // A failed task offers only Retry; open, share and save are offered only in
                    // non-error states.
                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.ic_retry,
                        titleRes = ExportMessages.retry,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.Retry(action.attachTask)
                            )
                        }
                    )
                } else {
                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.openIn,
                        titleRes = ExportMessages.openIn,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.OpenIn(action.attachTask)
                            )
                        }
                    )

                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.share,
                        titleRes = ExportMessages.share,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.Share(action.attachTask)
                            )
                        }
                    )

                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.saveTo,
                        titleRes = ExportMessages.saveTo,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.SaveTo(action.attachTask)
                            )
                        }
                    )
                }

                // Both cancel buttons send the same Cancel action and differ only in title: with a
                // file and an attachment the generic cancel title is used, with only a file the
                // cancel-download title, and with no file no cancel is offered. For example, an
                // error state without a file yields a sheet with Retry alone.
                if (state.hasFile && state.hasAttach) {
                    // Cancel action
                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.cancelIcon,
                        titleRes = ExportMessages.cancel,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.Cancel(action.attachTask)
                            )
                        }
                    )
                } else if (state.hasFile) {
                    // Cancel action
                    actionsSheet.addSimpleAction(
                        iconRes = DrawableIds.cancelIcon,
                        titleRes = ExportMessages.cancelDownload,
                        onClick = {
                            component.dispatchAction(
                                AttachmentAction.Cancel(action.attachTask)
                            )
                        }
                    )
                }

                // The sheet is shown only when at least one action was added above.
                if (!actionsSheet.hasNoActions()) {
                    actionsSheet.show()
                }
            }
        }
    }
}
