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

/**
 * Routes a download action to its UI: a wait dialog, a save to Downloads, or an actions sheet. If
 * viewContext is null, nothing is shown.
 */
fun BaseScreen.dispatchAction(
    action: DownloadActionMarker,
    component: AttachView
) {
    when (action) {
        is DownloadAwaitAction -> {
            // Wait for changes
            viewContext?.let { context ->
                action.show(context, mainScope)
            }
        }

        is OpenUriAction -> {
            // Save file
            findAppCompatActivity(viewContext)?.let { activity ->
                action.show(activity)
            }
        }

        is AttachTaskHolder -> {
            // Display action panel
            viewContext?.let { context ->
                val state = action.attachTask.state.value
                // The state is read once, so the sheet's actions don't change if the download
                // state moves on while it is open.
                val actionsSheet = BottomSheetActions(
                    context,
                    {},
                    SheetSection.ACTIONS,
                    false,
                )

                actionsSheet.setTitle(ExportMessages.actionsTitle)

                // If error, then show "Retry" action
                if (state is DownloadState.Error) {
                    // In the error state, Retry replaces the open, share and save actions.
                    actionsSheet.addAction(
                        actionId = DrawableIds.retry,
                        actionTitle = ExportMessages.retry,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.Retry(action.attachTask)
                            )
                        }
                    )
                } else {
                    actionsSheet.addAction(
                        actionId = DrawableIds.openIn,
                        actionTitle = ExportMessages.openIn,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.OpenIn(action.attachTask)
                            )
                        }
                    )

                    actionsSheet.addAction(
                        actionId = DrawableIds.share,
                        actionTitle = ExportMessages.share,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.Share(action.attachTask)
                            )
                        }
                    )

                    actionsSheet.addAction(
                        actionId = DrawableIds.saveTo,
                        actionTitle = ExportMessages.saveTo,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.SaveTo(action.attachTask)
                            )
                        }
                    )
                }

                // Both branches dispatch the same Cancel action. Only the title differs: cancel
                // when both checks pass, cancelDownload when only hasFile does.
                if (state.hasFile() && state.hasAttach()) {
                    // Cancel action
                    actionsSheet.addAction(
                        actionId = DrawableIds.cancel,
                        actionTitle = ExportMessages.cancel,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.Cancel(action.attachTask)
                            )
                        }
                    )
                } else if (state.hasFile()) {
                    // Cancel action
                    actionsSheet.addAction(
                        actionId = DrawableIds.cancel,
                        actionTitle = ExportMessages.cancelDownload,
                        onAction = {
                            component.dispatchAction(
                                AttachmentAction.Cancel(action.attachTask)
                            )
                        }
                    )
                }

                if (!actionsSheet.hasNoActions()) {
                    actionsSheet.show()
                }
            }
        }
    }
}
