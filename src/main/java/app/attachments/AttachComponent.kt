/*
 * Turns attachment actions coming from a view into loader calls and UI actions such as intents,
 * toasts and snackbars. Open, OpenIn, SaveTo and Share run in coroutines on the view's scope2.
 * When the task has no file yet, they first ask the loader to recover it. If the action wants to
 * wait, they send a DownloadAwaitAction and suspend until its dialog result, then read the file
 * and hand an intent or an OpenUriAction back to the view. The task's state and data values decide
 * every branch, and the object keeps no state between calls.
 */
package app.attachments

import actions.AttachTaskHolder
import actions.DialogResult
import actions.DownloadAwaitAction
import actions.OpenUriAction
import actions2.IntentAction
import actions2.SnackbarAction
import actions2.ToastAction
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.extensions.android.canInstallUnknownApps
import app.extensions.android.unknownSourcesSettingsIntent
import files.repository.FilesLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import pdf.intents.PdfIntents
import storage.ExportMessages
import storage.FileStorage
import java.io.File
import kotlin.time.Duration.Companion.milliseconds

object AttachComponent {

    fun onAttachTask(
        view: AttachView,
        attachTask: AttachTask,
    ) {
        //nothing
    }

    /**
     * ExpandMenu, Cancel and Retry run directly on the caller's thread. The other actions launch a
     * coroutine and return at once.
     */
    fun onAttachAction(
        view: AttachView,
        action: AttachmentAction,
    ) {
        // These Koin delegates are lazy, so a lookup only happens in branches that actually read
        // the loader or the context.
        val filesLoader: FilesLoader by view.inject()
        val context: Context by view.inject()

        when (action) {

            is AttachmentAction.Download -> {
                // The Boolean result is dropped here because tryAttachTask has already shown a
                // toast when the data is unavailable.
                view.scope2.launch {
                    attachIfReady(view, filesLoader, action.attachTask)
                }
            }

            is AttachmentAction.ExpandMenu -> {
                view.sendUiAction(AttachTaskHolder(action.attachTask))
            }

            is AttachmentAction.Cancel -> {
                // The loader cancels the task first, and only then does the view drop it from its
                // list.
                filesLoader.cancelAttach(action.attachTask)
                view.notifyAttachRemoved(action.attachTask)
            }

            is AttachmentAction.Retry -> {
                // The state is read once. Only Error states can be retried, and any other state
                // returns without doing anything.
                when (val state = action.attachTask.state.value) {
                    is DownloadState.Error -> {
                        // If there is no attach metadata, the whole task restarts. If metadata
                        // exists but the file is missing, the file is recovered, and a toast is
                        // shown when the data is not available. An error that has both does
                        // nothing.
                        if (!state.hasAttach) {
                            filesLoader.restartAttach(action.attachTask)
                        } else if (!state.hasFile) {
                            tryAttachTask(view, filesLoader, action.attachTask)
                        }
                    }

                    else -> {
                        return
                    }
                }
            }

            is AttachmentAction.Open, is AttachmentAction.OpenIn -> {
                view.scope2.launch {
                    // The task's data and state are only read after this 100 ms pause.
                    delay(100.milliseconds)

                    // Available data leads to the local-file path. Otherwise only a remote PDF
                    // preview can be offered.
                    if (action.attachTask.data.value.isAvailable) {
                        // The file has to be downloaded before it can be opened.
                        if (!action.attachTask.state.value.hasFile) {
                            // A false result means a toast was already shown. With shouldAwait,
                            // Cancel, Hide and Error all stop here. Without it, the code goes on
                            // at once, and if getFile then returns null, nothing more happens.
                            if (!attachIfReady(view, filesLoader, action.attachTask)) return@launch
                            if (action.shouldAwait &&
                                resolveAttachAsync(view, action.attachTask) != DialogResult.Continue
                            ) return@launch
                        }

                        val file = action.attachTask.getFile() ?: return@launch

                        // The comparison is case-sensitive: for "report.PDF" the extension is
                        // "PDF", so that file takes the generic branch below.
                        if ("pdf" == file.extension) {
                            // The PDF viewer intent needs both the attach metadata and a path. If
                            // either is null, nothing is sent.
                            val attach = action.attachTask.attach ?: return@launch
                            val path = action.attachTask.getPath() ?: return@launch
                            val newIntent = PdfIntents.createPathIntent(
                                context = context,
                                path = path,
                                name = attach.name
                            )
                            view.sendUiAction(IntentAction(newIntent))
                        } else if ("apk" == file.extension
                            && context.canInstallUnknownApps().not()
                        ) {
                            // In this case the file itself is not opened. Only the settings screen
                            // for unknown sources is sent.
                            val settingsIntent = context.unknownSourcesSettingsIntent()
                            view.sendUiAction(IntentAction(settingsIntent))
                        } else {
                            // OpenIn passes true and Open passes false. A failure is shown as a
                            // snackbar that includes the error message.
                            val openInApp = action is AttachmentAction.OpenIn
                            FileStorage.openFile(file, openInApp)
                                .onSuccess { intent ->
                                    view.sendUiAction(IntentAction(intent))
                                }
                                .onFailure { error ->
                                    view.sendUiAction(
                                        SnackbarAction(
                                            message = context.getString(
                                                ExportMessages.openFileError,
                                                error.message
                                            ),
                                        )
                                    )
                                }
                        }
                    } else {
                        // Without downloaded data only the PDF preview can be shown.
                        val attach = action.attachTask.attach
                        // pdfPreviewUrl is read through a safe call, so a null attach also leads
                        // to the toast branch.
                        val pdfUrl = attach?.pdfPreviewUrl
                        if (attach != null && pdfUrl != null) {
                            // requireAuth is true exactly when the attachment does not use a
                            // presigned URL.
                            val intent: Intent = PdfIntents.createUrlIntent(
                                context = context,
                                url = pdfUrl,
                                name = attach.name,
                                requireAuth = !attach.usePresignedUrl
                            )
                            view.sendUiAction(IntentAction(intent))
                        } else {
                            view.sendUiAction(ToastAction(ExportMessages.attachNotReady))
                        }
                    }
                }
            }

            is AttachmentAction.SaveTo -> {
                view.scope2.launch {
                    val attachTask = action.attachTask
                    // This one snapshot of the state decides between the download path and the
                    // direct save below.
                    val state = attachTask.state.value

                    if (!state.hasFile) {
                        // When this returns false, the toast has already been shown and nothing is
                        // saved.
                        if (attachIfReady(view, filesLoader, attachTask)) {
                            // Without shouldAwait the result is Continue right away, so the file
                            // is read at once and may still be null.
                            val result = if (action.shouldAwait) {
                                resolveAttachAsync(view, attachTask)
                            } else {
                                DialogResult.Continue
                            }

                            if (result == DialogResult.Continue) {
                                action.attachTask.getFile()?.let { file ->
                                    val uri = Uri.fromFile(file)
                                    val saveAsAction = OpenUriAction(uri)

                                    view.sendUiAction(saveAsAction)

                                    // Suspends until the view reports the save result. A success
                                    // shows fileSaved, and a failure shows saveFileError with the
                                    // exception message.
                                    val saveAsResult = saveAsAction.flow().await()

                                    if (saveAsResult.isSuccess) {
                                        view.sendUiAction(
                                            ToastAction(
                                                ExportMessages.fileSaved
                                            )
                                        )
                                    }

                                    saveAsResult.exceptionOrNull()
                                        ?.let { throwable ->
                                            view.sendUiAction(
                                                ToastAction(
                                                    message = context.getString(
                                                        ExportMessages.saveFileError,
                                                        throwable.message
                                                    )
                                                )
                                            )
                                        }
                                }
                            }
                        }
                    } else {
                        // The file is already present, so the download step is skipped and the
                        // save prompt is shown right away.
                        action.attachTask.getFile()?.let { file ->
                            val uri = Uri.fromFile(file)
                            val saveAsAction = OpenUriAction(uri)

                            view.sendUiAction(saveAsAction)

                            val saveAsResult = saveAsAction.flow().await()

                            if (saveAsResult.isSuccess) {
                                view.sendUiAction(
                                    ToastAction(
                                        ExportMessages.fileSaved
                                    )
                                )
                            }

                            saveAsResult.exceptionOrNull()
                                ?.let { throwable ->
                                    view.sendUiAction(
                                        ToastAction(
                                            message = context.getString(
                                                ExportMessages.saveFileError,
                                                throwable.message
                                            )
                                        )
                                    )
                                }
                        }
                    }
                }
            }

            is AttachmentAction.Share -> {
                view.scope2.launch {
                    // The file has to be downloaded before it can be shared.
                    if (!action.attachTask.state.value.hasFile) {
                        // Same gate as Open: an unavailable task ends here, and when the action
                        // waits for the download, any result other than Continue stops the share.
                        if (!attachIfReady(view, filesLoader, action.attachTask)) return@launch
                        if (action.shouldAwait &&
                            resolveAttachAsync(view, action.attachTask) != DialogResult.Continue
                        ) return@launch
                    }

                    val file: File? = action.attachTask.getFile()

                    // If there is still no file, the share ends without telling the user.
                    file?.let {
                        FileStorage.shareFileIntent(file)
                            .onSuccess { intent ->
                                view.sendUiAction(
                                    IntentAction(intent)
                                )
                            }
                            .onFailure { throwable ->
                                view.sendUiAction(
                                    action = ToastAction(
                                        message = context.getString(
                                            ExportMessages.shareFileError,
                                            throwable.message
                                        )
                                    )
                                )
                            }
                    }
                }
            }
        }
    }

    /**
     * Returns true once the loader has been asked to recover the attach, which does not mean the
     * file exists yet. Returns false after showing the attachNotReady toast when the task's data
     * is unavailable.
     */
    private fun tryAttachTask(
        view: AttachView,
        loader: FilesLoader,
        attachTask: AttachTask,
    ): Boolean {
        return when (attachTask.data.value.isAvailable) {
            true -> {
                loader.recoverAttach(attachTask)
                true
            }

            else -> {
                view.sendUiAction(
                    action = ToastAction(
                        ExportMessages.attachNotReady
                    )
                )
                false
            }
        }
    }

    /**
     * Gives the same result as tryAttachTask, and is the name the action handlers use for the
     * download step.
     */
    private fun attachIfReady(
        view: AttachView,
        loader: FilesLoader,
        attachTask: AttachTask,
    ): Boolean {
        return tryAttachTask(view, loader, attachTask)
    }

    /**
     * Sends a DownloadAwaitAction and suspends until its flow produces a DialogResult. Cancel also
     * cancels the loader's task, and Error shows a snackbar. The result is returned unchanged, so
     * callers go on only on Continue.
     */
    private suspend fun resolveAttachAsync(
        view: AttachView,
        attachTask: AttachTask,
    ): DialogResult {
        // Lazy, so Koin only resolves the loader when the result is Cancel.
        val loader: FilesLoader by view.inject()
        val awaitAction = DownloadAwaitAction(attachTask)

        view.sendUiAction(action = awaitAction)

        val result = awaitAction.flow().await()

        when (result) {
            DialogResult.Cancel -> loader.cancelAttach(attachTask)
            DialogResult.Error -> view.sendUiAction(
                action = SnackbarAction(
                    ExportMessages.downloadError
                )
            )

            // Hide and Continue have no side effect here, and callers treat Hide the same as a
            // stop.
            DialogResult.Hide, DialogResult.Continue -> {}
        }

        return result
    }
}
