/*
 * Drives a multi-step account setup screen: the UI writes form values and picked avatar URIs into
 * the public state flows, then calls the suspend actions in turn (createWorkspace, updateUser,
 * inviteUsers or loadInviteLink). Each action calls a repository on the IO dispatcher. On success
 * it uploads any picked avatar, then emits a DataAction on events to signal the next step. On
 * failure it either sets a per-field error flow or emits a dialog or toast action. The company
 * flow links the steps: once a workspace exists, createWorkspace renames it through updateCompany
 * instead of creating a second one.
 */
package app.accountsetup

import account.CompanySize
import actions2.DataAction
import actions2.DefaultDialogAction
import actions2.DialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import android.net.Uri
import app.config.Config
import app.images2.ImageProcessor
import app.json.joda.createJson
import app.navigation.BaseViewModel
import app.repository2.BootstrapRepository
import app.repository2.CompanyRepository
import app.user.defaults.ProfileRepository
import app.R
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.company.Company
import com.belbero.model.images.Image
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.user.request.UserRequestBody
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import datapoint.unwrapOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException
import logging.Logger
import logging.LogLevel
import logging.log
import org.koin.core.component.inject
import storage.FileStorage
import ui.views.validator.emailAddressValidator

/**
 * accountId is read only by createWorkspace, as the owner of the new workspace.
 */
class ViewModelSetup(private val accountId: Long) : BaseViewModel() {
    private val bootstrapRepository: BootstrapRepository by inject()
    private val accountRepository: AccountRepository by inject()
    private val workspaceRepository: CompanyRepository by inject()
    private val userRepository: ProfileRepository by inject()

    private val context: Context by inject()
    private val avatarRepository: ImageProcessor by inject()

    /**
     * Plain form state that the UI binds to. The paired error flows are filled only from API
     * validation errors and are never cleared here.
     */
    val companyName = MutableStateFlow("")
    val companyNameError = MutableStateFlow<String?>(null)
    /**
     * Null until createWorkspace succeeds; a non-null value sends later createWorkspace calls down
     * the rename path.
     */
    val company = MutableStateFlow<Company?>(null)
    val companySize = MutableStateFlow(CompanySize.UNSPECIFIED)

    val userName = MutableStateFlow("")
    val userNameError = MutableStateFlow<String?>(null)

    val lastName = MutableStateFlow("")
    val lastNameError = MutableStateFlow<String?>(null)

    val email = MutableStateFlow("")
    /**
     * Recomputed on every change to email; it is cold, so the validator runs once per collector.
     */
    val emailValidity = email.map { emailAddressValidator(it) }

    /**
     * A Set, so an address entered twice is sent and counted only once.
     */
    val invitedEmails = MutableStateFlow(setOf<String>())
    val inviteInProgress = MutableStateFlow(false)

    /**
     * No replay or buffer: emit suspends until every current subscriber takes the action, and an
     * action emitted while nothing is collecting is lost.
     */
    val events = MutableSharedFlow<UiAction>()

    /**
     * The placeholder has a null uri, which tells the save methods there is nothing to upload; a
     * uri appears only after setCompanyAvatar.
     */
    val companyAvatar = MutableStateFlow<Image>(
        AvatarImage(null, null, null, R.drawable.company_avatar_placeholder)
    )
    val userAvatar = MutableStateFlow<Image>(
        AvatarImage(null, null, null, R.drawable.user_avatar_placeholder)
    )

    /**
     * Routes an invite failure to exactly one channel: connection, or the API errors (email errors
     * grouped, each other error on its own), or, when the API sent no errors, the throwable's
     * message.
     */
    private suspend fun handleInviteError(
        result: Result.Error<Unit>,
        onConnectionError: suspend () -> Unit,
        onEmailsError: suspend (Map<String, List<String>>) -> Unit,
        onUnknownError: suspend (String?) -> Unit
    ) {
        // A 503 or a network IOException counts as a connection problem and skips all field-level
        // handling.
        if (result.error is IOException || result.code >= 500) {
            onConnectionError()
            return
        }

        val (emailApiErrorElements, otherApiErrorElements) = result.apiErrors.errors
            .partition { it.key == "emails" }

        // Example: two errors with code invalid and message "is invalid", for values a@x and b@y,
        // become {"is invalid": ["a@x", "b@y"]}. If two codes share a message, mapKeys keeps only
        // the group that comes last.
        if (emailApiErrorElements.isNotEmpty()) {
            // Errors of the same code are keyed by their message and list the offending values
            val errors = emailApiErrorElements.groupBy { it.code }
                .mapKeys { it.value.first().message }
                .mapValues {
                    it.value.map { apiError -> apiError.value.toString() }
                }

            onEmailsError(errors)
        }

        otherApiErrorElements.forEach {
            onUnknownError(it.message)
        }

        // Any API error, whether email or other, means the user has already been told, so the
        // generic message is not reported as well.
        if (result.apiErrors.errors.isNotEmpty()) {
            return
        }

        onUnknownError(result.error.message)
    }

    /**
     * Same routing as handleInviteError, but every API error is sent on by its key rather than
     * grouped.
     */
    private suspend fun handleWorkspaceError(
        result: Result.Error<Workspace>,
        onConnectionError: suspend () -> Unit,
        onCompanyNameError: suspend (String?) -> Unit,
        onEmailError: suspend () -> Unit,
        onUnknownError: suspend (String?) -> Unit
    ) {
        if (result.error is IOException || result.code >= 500) {
            onConnectionError()
            return
        }

        result.apiErrors.forEach { apiError ->
            when (apiError.key) {
                "company.name" -> onCompanyNameError(apiError.message)
                "email" -> onEmailError()
                else -> onUnknownError(apiError.message)
            }
        }

        if (result.apiErrors.errors.isNotEmpty()) {
            return
        }

        onUnknownError(result.error.message)
    }

    /**
     * Renames an existing workspace and re-sends avatar and size. It handles its own errors
     * inline, so a company.name error lands in companyNameError and everything else becomes a
     * toast.
     */
    private suspend fun updateCompany() {
        withContext(Dispatchers.IO) {
            val result = workspaceRepository.saveCompanyName(companyName.value)

            when (result) {
                is Result.Success -> {
                    // Avatar upload is best effort: any failure in resolving, compressing or
                    // uploading is logged, and the step still moves on.
                    companyAvatar.value.uri?.let { imageUri ->
                        runCatching {
                            val file = FileStorage.resolveToFile(imageUri).getOrThrow()
                            // compressSmall returning null falls back to uploading the original
                            // file.
                            val smallFile = avatarRepository.compressSmall(file) ?: file

                            workspaceRepository.updateAvatar(smallFile).unwrapOrThrow()
                        }.onFailure {
                            log(level = LogLevel.ERROR, message = "Could not set company avatar", throwable = it)
                        }
                    }

                    // A failure to store the size is logged only and does not block the next step.
                    val sizeResult = workspaceRepository.updateDataPoint("onboarding", "company_size", companySize.value.string)
                    if (sizeResult is Result.Error) {
                        Logger.e(sizeResult.error, "Could not set company size")
                    }

                    events.emit(DataAction("user"))
                }

                is Result.Error -> {
                    if (result.error is IOException || result.code >= 500) {
                        events.emit(DefaultDialogAction)
                        return@withContext
                    }

                    result.apiErrors.forEach { apiError ->
                        when (apiError.key) {
                            "company.name" -> companyNameError.value = apiError.message
                            else -> events.emit(ToastAction(R.string.you_have_errors,
                                apiError.message.takeIf { it.isNotBlank() }))
                        }
                    }

                    // The raw error message is shown only when the server sent no structured
                    // errors, so the same failure never gives two toasts.
                    if (result.apiErrors.errors.isEmpty()) {
                        events.emit(ToastAction(R.string.you_have_errors, result.error.message))
                    }
                }
                is Result.Loading -> Unit
            }
        }
    }

    /**
     * The bootstrap result is returned only after Config.awaitUpdate resumes, so callers see
     * config that matches the fresh bootstrap.
     */
    private suspend fun loadBootstrap(): Result<Bootstrap> {
        val result = bootstrapRepository.fetchBootstrap()
        Config.awaitUpdate()

        return result
    }

    suspend fun inviteUsers() {
        withContext(Dispatchers.IO) {
            // On success the toast count is invitedEmails' size at that moment; for example, three
            // addresses give the sent-invitations string with 3.
            val result = workspaceRepository.inviteEmployees(invitedEmails.value.toList())

            // Email errors become one dialog whose groups are split by a blank line, each listing
            // its addresses joined by ", ".
            when (result) {
                is Result.Success -> {
                    // Set only on success and never reset here.
                    inviteInProgress.value = true

                    val toast = context.getString(R.string.sent_numbers_invitations, invitedEmails.value.size)
                    events.emit(ToastAction(message = toast))

                    events.emit(EmptyAction)
                }

                is Result.Error -> handleInviteError(
                    result,
                    onConnectionError = {
                        events.emit(DefaultDialogAction)
                    },
                    onEmailsError = { apiErrors ->
                        val message = apiErrors.map { (key, errors) ->
                            context.getString(R.string.emails_errors, errors.joinToString(", "), key)
                        }.joinToString("\n\n")

                        events.emit(DialogAction(R.string.error, 0, R.string.ok, message))
                    },
                    onUnknownError = { toast ->
                        events.emit(ToastAction(R.string.you_have_errors, toast))
                    }
                )
                is Result.Loading -> Unit
            }
        }
    }

    suspend fun loadInviteLink() {
        withContext(Dispatchers.IO) {
            val result = workspaceRepository.getInviteLink()

            // On success the link itself is the DataAction payload rather than a step name.
            when (result) {
                is Result.Success -> events.emit(DataAction(result.value))
                is Result.Error -> events.emit(ToastAction(R.string.you_have_errors, result.message))
                is Result.Loading -> Unit
            }
        }
    }

    fun setCompanyAvatar(uri: Uri) {
        companyAvatar.value = AvatarImage(uri.toString(), null, null, R.drawable.company_avatar_placeholder)
    }

    fun setUserAvatar(uri: Uri) {
        userAvatar.value = AvatarImage(uri.toString(), null, null, R.drawable.user_avatar_placeholder)
    }

    /**
     * Saves first and last name, then, only if that succeeds, uploads the picked avatar. On
     * success the local image is replaced with the URL the server returned.
     */
    suspend fun updateUser() {
        withContext(Dispatchers.IO) {
            val body = UserRequestBody(userName.value, lastName.value)
            val result = userRepository.updateProfile(body)

            when (result) {
                is Result.Success -> {
                    userAvatar.value.uri?.let { imageUri ->
                        runCatching {
                            val file = FileStorage.resolveToFile(imageUri).getOrThrow()
                            val smallFile = avatarRepository.compressSmall(file) ?: file

                            // unwrapOrThrow turns an error result into an exception, so it reaches
                            // onFailure like a file error.
                            userRepository.updateAvatar(smallFile).unwrapOrThrow().data
                        }.onFailure {
                            log(level = LogLevel.ERROR, message = "Could not set user avatar", throwable = it)
                        }.onSuccess { url ->
                            userAvatar.value = AvatarImage(url.toString(), null, null, R.drawable.user_avatar_placeholder)
                        }
                    }
                    // Emitted whether or not the avatar upload worked.
                    events.emit(DataAction("invite"))
                }

                is Result.Error -> {
                    if (result.error is IOException || result.code >= 500) {
                        events.emit(DefaultDialogAction)
                        return@withContext
                    }

                    // Only user.name and user.last_name reach the form; the listed user.* keys and
                    // property.value never show a toast, and any other key gives one toast per
                    // error.
                    result.apiErrors.forEach { apiError ->
                        when (apiError.key) {
                            "user.name" -> userNameError.value = apiError.message
                            "user.last_name" -> lastNameError.value = apiError.message
                            "user.nickname", "user.department", "user.email", "user.phone" -> apiError.message

                            "property.value" -> {
                                // decodeFromJsonElement throws if the payload's id is not a JSON
                                // number that fits a Long.
                                val parts = (apiError.jsonPayload as? JsonObject)?.get("id")
                                    ?.let { createJson().decodeFromJsonElement<Long>(it) }

                                if (parts != null) {
                                    apiError.message
                                    return@forEach
                                }
                            }

                            else -> {
                                events.emit(ToastAction(R.string.you_have_errors,
                                    apiError.message.takeIf { it.isNotBlank() }))
                            }
                        }
                    }
                }
                is Result.Loading -> Unit
            }
        }
    }

    /**
     * Creates the workspace under accountId, then uploads the avatar and stores the size. It
     * reloads bootstrap so config reflects the new workspace, and only then stores company, which
     * makes repeat calls rename instead.
     */
    suspend fun createWorkspace() {
        withContext(Dispatchers.IO) {
            // Here updateCompany emits its own actions, so the workspace_created toast below is
            // skipped.
            if (company.value != null) {
                updateCompany()
                return@withContext
            }

            val result = accountRepository.createWorkspace(accountId, companyName.value)

            when (result) {
                is Result.Success -> {
                    companyAvatar.value.uri?.let { imageUri ->
                        runCatching {
                            val file = FileStorage.resolveToFile(imageUri).getOrThrow()
                            val smallFile = avatarRepository.compressSmall(file) ?: file

                            workspaceRepository.updateAvatar(smallFile).unwrapOrThrow()
                        }.onFailure {
                            log(level = LogLevel.ERROR, message = "Could not set company avatar", throwable = it)
                        }
                    }

                    val sizeResult = workspaceRepository.updateDataPoint("onboarding", "company_size", companySize.value.string)
                    if (sizeResult is Result.Error) {
                        Logger.e(sizeResult.error, "Could not set company size")
                    }

                    // The bootstrap result is ignored; only its side effect of refreshing data and
                    // config matters here.
                    loadBootstrap()
                    company.value = result.value.company

                    events.emit(DataAction("user"))
                }

                is Result.Error -> return@withContext handleWorkspaceError(
                    result,
                    onConnectionError = {
                        events.emit(DefaultDialogAction)
                    },
                    onCompanyNameError = { companyNameError.value = it },
                    onEmailError = {

                    },
                    onUnknownError = { toast ->
                        events.emit(ToastAction(R.string.you_have_errors, toast))
                    }
                )
                is Result.Loading -> Unit
            }

            // Error results return from withContext above, so this toast follows only a successful
            // creation (or a Loading result).
            events.emit(ToastAction(R.string.workspace_created))
        }
    }
}
