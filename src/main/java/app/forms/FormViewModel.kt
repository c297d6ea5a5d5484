/*
 * Takes the form data for one form id from the socket store and keeps the answers, validation
 * errors and a submitting flag in state flows. From these it derives whether the form can be sent.
 * Each input update replaces one block's output by name and clears that block's error. File inputs
 * also start attach tasks, and their states feed the submit check. Submit listens on the socket
 * before calling the repository, then waits up to five seconds for the matching callback and
 * reports the outcome through the effects flow.
 */
package app.forms

import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.net.Uri
import app.attachment.AttachTask
import app.di2.ErrorStrings
import app.navigation.BaseViewModel
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.blocks.InputBlock
import com.belbero.model.form.output.AttachArrayBlockOutput
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.DateBlockOutput
import com.belbero.model.form.output.StringArrayBlockOutput
import com.belbero.model.form.output.StringBlockOutput
import com.belbero.model.form.output.TimeBlockOutput
import com.belbero.model.form.output.append
import com.belbero.model.form.output.detach
import com.belbero.model.form.output.update
import com.belbero.socket.FormStore
import com.belbero.socket.SocketClient
import com.belbero.socket.model.FormSubmissionCallbackEvent
import datapoint.Result
import files.repository.FilesLoader
import forms.FormAction
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.koin.core.component.inject
import repository.form.FormRepository
import java.util.UUID

class FormViewModel(
    private val formId: String,
) : BaseViewModel() {

    private val filesService: FilesLoader by inject()

    private val repository: FormRepository by inject()

    private val socketClient: FormStore by inject()

    private val socketSession: SocketClient by inject()

    /**
     * Stays ClearAction until init finishes; only FormDataAction lets canBeSubmitted become true.
     */
    private val action = MutableStateFlow<FormAction>(FormAction.ClearAction)

    /**
     * Keyed by block name; every update builds a new map so the state flow emits the change.
     */
    private val outputs = MutableStateFlow<Map<String, BlockOutput>>(emptyMap())

    /**
     * Keyed by block name and filled from a failed submission's error payload; any entry blocks
     * submission until that block is edited.
     */
    private val errors = MutableStateFlow(emptyMap<String, String>())

    private val submitting = MutableStateFlow(false)

    // Emits true while any attached file has not finished attaching
    private val attachedTasks = outputs
        .map { outputs ->
            outputs.values
                .filterIsInstance<AttachArrayBlockOutput>()
                .flatMap { it.value }
        }
        .flatMapLatest { tasks ->
            if (tasks.isEmpty()) {
                // Gives the combined check a false value when no files are attached; flatMapLatest
                // drops the previous task list's combine whenever outputs change.
                flowOf(false)
            } else {
                // Example: with two tasks where only one has hasAttach true, the states give
                // [true, false], so any(!hasAttach) is true and the form counts as busy.
                combine(tasks.map { it.state }) { states ->
                    states.any { !it.hasAttach }
                }
            }
        }

    /**
     * All four must hold: a valid output with no errors but one pending upload still gives false.
     */
    private val canBeSubmitted = combine(
        action,
        outputs,
        errors,
        attachedTasks,
    ) { formAction, outputs, errors, inProgress ->

        formAction is FormAction.FormDataAction
            &&
                formAction.formData.isOutputValid(outputs)
            &&
                errors.isEmpty()
            &&
                !inProgress
    }

    private val effects = MutableSharedFlow<UiAction>()

    /**
     * A null result means there is no form data, so ConfirmAction is shown; otherwise the default
     * outputs prefill every block.
     */
    init {
        scope.launch {
            val data = socketClient.removeForm(formId)
            if (data != null) {
                action.value = FormAction.FormDataAction(data)
                outputs.value = data.prepareDefaultOutput()
            } else {
                action.value = FormAction.ConfirmAction
            }
        }
    }

    val canBeSubmittedFlow get() = canBeSubmitted

    val formAction get() = action

    val errorsFlow get() = errors

    val outputsFlow get() = outputs

    val effectsFlow get() = effects

    val submittingFlow get() = submitting

    fun updateFilesOutput(inputBlock: FilesBlock, uris: List<Uri>) = scope.launch {
        outputs.update {
            val output = it[inputBlock.name] as? AttachArrayBlockOutput
            // Only the remaining slots are filled: with maxFiles 5 and 3 files already attached,
            // at most 2 uris are taken, and a missing output counts as 0.
            val list = filesService.createTasksFromUris(
                uris = uris.take(inputBlock.maxFiles - (output?.value?.size ?: 0)),
                sendAsFile = true,
            )

            // Attaching starts right away, and each task's state then feeds attachedTasks.
            list.forEach { filesService.restartAttach(it) }

            // append is called on a possibly null output, which covers the first files added to a
            // block.
            it + (inputBlock.name to output.append(list))
        }

        // Editing a block removes its server error, so canBeSubmitted can turn true again.
        errors.update { it - inputBlock.name }
    }

    fun updateStringArrayOutput(inputBlock: InputBlock<StringArrayBlockOutput>, option: String) {
        outputs.update {
            val output = it[inputBlock.name] as? StringArrayBlockOutput
            // The output is null until the block first gets a value, and update is called on it as
            // is.
            it + (inputBlock.name to output.update(option))
        }

        errors.update { it - inputBlock.name }
    }

    fun updateStringOutput(inputBlock: InputBlock<StringBlockOutput>, option: String) {
        outputs.update {
            val output = it[inputBlock.name] as? StringBlockOutput
            it + (inputBlock.name to output.update(option))
        }

        errors.update { it - inputBlock.name }
    }

    fun updateTimeOutput(inputBlock: InputBlock<TimeBlockOutput>, option: LocalTime) {
        outputs.update {
            val output = it[inputBlock.name] as? TimeBlockOutput
            it + (inputBlock.name to output.update(option))
        }

        errors.update { it - inputBlock.name }
    }

    fun updateDateOutput(inputBlock: InputBlock<DateBlockOutput>, option: LocalDate) {
        outputs.update {
            val output = it[inputBlock.name] as? DateBlockOutput
            it + (inputBlock.name to output.update(option))
        }

        errors.update { it - inputBlock.name }
    }

    fun detachFileFromOutput(inputBlock: FilesBlock, attachTask: AttachTask) = scope.launch {
        // The attach is cancelled before the task leaves the list, which also drops its state from
        // attachedTasks.
        filesService.cancelAttach(attachTask)

        outputs.update {
            val output = it[inputBlock.name] as? AttachArrayBlockOutput
            it + (inputBlock.name to output.detach(attachTask))
        }

        errors.update { it - inputBlock.name }
    }

    fun submit() = scope.launch {
            submitting.value = true

            // The random id ties this request to its socket callback.
            val uuid = UUID.randomUUID().toString()
            // Listening starts before the request, so a callback that comes before its answer is not missed.
            val callback = async(start = CoroutineStart.UNDISPATCHED) {
                // Only callbacks for this form id and this submission id complete the result, so
                // events from other forms or earlier submits are ignored.
                socketSession.select { message, output ->
                    if (
                        message is FormSubmissionCallbackEvent
                        && message.viewId == formId
                        && message.submissionId == uuid
                    ) {
                        output.complete(message)
                    }
                }
            }
            val result = repository.submitForm(formId, uuid, outputs.value)

            if (result is Result.Error) {
                // On a request error the listener is stopped and the flag reset before the toast.
                callback.cancel()
                submitting.value = false
                return@launch effects.emit(ToastAction(ErrorStrings.submitFailed))
            }

            // Wait for the matching submission callback from the socket
            val submission = withTimeoutOrNull(5_000L) { callback.await() }
            // Stops the listener in every case, including when the five-second wait ran out.
            callback.cancel()

            // A null submission means no callback came within 5000 ms; then errors are cleared,
            // otherwise they are replaced by the callback's payload.
            if (submission == null || !submission.isOk) {
                submitting.value = false
                errors.value = submission?.error?.payload ?: emptyMap()
                effects.emit(ToastAction(ErrorStrings.submitFailed, submission?.error?.message))
            } else {
                // On success submitting stays true, and EmptyAction is the only signal.
                effects.emit(EmptyAction)
            }
        }
}
