/*
 * Turns a login attempt into navigation and messages for the UI. login and loginViaVk call the
 * account repository, and handleAuthResult emits UiActions on the caller's FlowCollector. A
 * success goes through onLoginSuccess, which may stop for OTP, refreshes the workspaces and picks
 * a route for the matching account. An error goes through onLoginError, which maps status codes
 * and API error keys to callbacks. On the single-workspace path, the stored token data is updated,
 * workspace caches are dropped, and bootstrap and Config are awaited before the final deeplink is
 * emitted.
 */
package app.login2

import account.NewAccountDeeplink
import deeplinks.WorkspacesDeeplink
import app.auth.AuthRequestArgs
import app.model.BlockingInfo
import app.model.InitialRoute
import app.config.Config
import app.deeplink.Deeplink
import app.store.IdTokenStore
import app.repository2.BootstrapRepository
import com.belbero.model.account.AuthRequest
import com.belbero.model.account.VkAuthRequest
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.ResetAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import workspace.screen.select.dropWorkspaceCaches
import java.io.IOException

/**
 * [LoginComponent] contains all functions, which are required for Login UC.
 */
class LoginComponent : KoinComponent {

    /**
     * These four dependencies are resolved lazily through Koin on first use, so Koin must be
     * started before any login call.
     */
    private val accountRepository: AccountRepository by inject()
    private val bootstrapper: BootstrapRepository by inject()
    private val preferences: IdTokenStore by inject()
    private val accountStore: AccountDataStore by inject()

    /**
     * The route is BlockingInfo when the fetched profile has blocking set, and InitialRoute
     * otherwise, including when the bootstrap call does not succeed. For a new account, that route
     * is nested inside NewAccountDeeplink, and the result is passed through wrapIfUnsupported with
     * the Koin Context.
     */
    private suspend fun loadBootstrap(accountId: Long, isNew: Boolean): UiAction {
        val blocking: Deeplink = when (val result = bootstrap()) {
            is Result.Success -> {
                val profileBlocking = result.data.profile.blocking
                if (profileBlocking == null) InitialRoute() else BlockingInfo(profileBlocking)
            }

            else -> InitialRoute()
        }

        return DeeplinkAction(
            (if (isNew) NewAccountDeeplink(accountId, blocking) else blocking)
                .wrapIfUnsupported(get<Context>()),
        )
    }

    /**
     * Returns the bootstrap result, success or not, only after Config.awaitUpdate has returned, so
     * the route chosen from it waits on that update.
     */
    private suspend fun bootstrap(): Result<Bootstrap> {
        val result = bootstrapper.fetchBootstrap()
        Config.awaitUpdate()

        return result
    }

    /**
     * Login function via email or code
     */
    suspend fun login(
        request: AuthRequest,
        actions: FlowCollector<UiAction>,
        onCodeError: suspend (String) -> Unit = {},
        onPasswordError: suspend (String) -> Unit = {},
        onOtpError: suspend (String) -> Unit = {},
        onEmailError: suspend () -> Unit = {},
    ) {
        // Only the email and code path switches to Dispatchers.IO, so the repository call, every
        // callback and every emit run there.
        withContext(Dispatchers.IO) {
            val result = accountRepository.login(request)

            // Only this path passes onOtpRequired, which emits a deeplink carrying AuthRequestArgs
            // built from the same request.
            handleAuthResult(
                result = result,
                actions = actions,
                onOtpRequired = { actions.emit(DeeplinkAction(AuthRequestArgs(request))) },
                onCodeError = onCodeError,
                onPasswordError = onPasswordError,
                onOtpError = onOtpError,
                onEmailError = onEmailError,
            )
        }
    }

    /**
     * Login function via Vk
     */
    suspend fun loginViaVk(
        request: VkAuthRequest,
        actions: FlowCollector<UiAction>,
        onEmailError: suspend () -> Unit,
    ) {
        // Runs on the caller's dispatcher and passes no OTP, code, password or OTP-error
        // callbacks, so those outcomes fall to the no-op defaults.
        val result = accountRepository.loginViaVk(request)

        handleAuthResult(
            result = result,
            actions = actions,
            onEmailError = onEmailError,
        )
    }

    /** Shared handler for login results; selects the proper error callback based on [result]. */
    private suspend fun handleAuthResult(
        result: Result<AuthResponse>,
        actions: FlowCollector<UiAction>,
        onOtpRequired: suspend () -> Unit = {},
        onCodeError: suspend (String) -> Unit = {},
        onPasswordError: suspend (String) -> Unit = {},
        onOtpError: suspend (String) -> Unit = {},
        onEmailError: suspend () -> Unit = {},
    ) {
        // The success-side onEmailError navigates to WorkspacesDeeplink(accountId) and is separate
        // from the caller's onEmailError, which handles the "account.email" API error. On the
        // single-workspace path, first() throws if the stored account or its first workspace is
        // missing. The unknown-error toast is followed by ResetAction only on the error side.
        // Other Result states emit nothing.
        when (result) {
            is Result.Success -> onLoginSuccess(
                result = result,
                onOtpRequired = onOtpRequired,
                onEmailError = { accountId -> actions.emit(DeeplinkAction(WorkspacesDeeplink(accountId))) },
                onSingleWorkspace = { accountId, isNew ->
                    val account = accountStore.firstValue().first { it.id == accountId }
                    preferences.updateData { it.copy(account.workspaces.first().profile.id) }
                    dropWorkspaceCaches()
                    actions.emit(loadBootstrap(accountId, isNew))
                },
                onWorkspaces = { accountId, isNew ->
                    val deeplink: Deeplink =
                        if (isNew) NewAccountDeeplink(accountId, WorkspacesDeeplink()) else WorkspacesDeeplink()
                    actions.emit(DeeplinkAction(deeplink.wrapIfUnsupported(get<Context>())))
                },
                onConnectionError = { actions.emit(DefaultDialogAction) },
                onUnknownError = { message ->
                    actions.emit(ToastAction(ValidationRules.UNKNOWN_ERROR, message))
                },
            )

            is Result.Error -> onLoginError(
                result = result,
                onConnectionError = { actions.emit(DefaultDialogAction) },
                onTooManyRequests = { actions.emit(ToastAction(ValidationRules.TOO_MANY_REQUESTS)) },
                onCodeError = onCodeError,
                onPasswordError = onPasswordError,
                onOtpError = onOtpError,
                onEmailError = onEmailError,
                onUnknownError = { message ->
                    actions.emit(ToastAction(ValidationRules.UNKNOWN_ERROR, message))
                    actions.emit(ResetAction)
                },
            )

            else -> {}
        }
    }

    /**
     * Error types for login:
     * 1) IOException or server error
     * 2) Too many requests
     * 3) Blank error list
     * 4) Invalid OTP
     * 5) Unsupported email
     * 6) Invalid password
     * 7) Invalid code
     * 8) Any other error.
     */
    private suspend fun onLoginError(
        result: Result.Error<AuthResponse>,
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onCodeError: suspend (String) -> Unit,
        onPasswordError: suspend (String) -> Unit,
        onOtpError: suspend (String) -> Unit,
        onEmailError: suspend () -> Unit,
        onUnknownError: suspend (String?) -> Unit,
    ) {
        // Transport failures are checked first: an IOException or any code of 500 or more shows
        // the default dialog, and 429 shows a toast. For example, 503 shows the dialog, 429 shows
        // the toast, and 400 falls through to API error parsing.
        if (result.error is IOException || result.code >= 500) {
            onConnectionError()
            return
        } else if (result.code == 429) {
            onTooManyRequests()
            return
        }

        // With no API errors to read, the result's own message goes to the unknown-error toast.
        if (result.apiErrors.errors.isEmpty()) {
            onUnknownError(result.message)
            return
        }

        // Every API error is dispatched on its own, so a reply with both "password" and
        // "email_code" fires both callbacks. Each unrecognised key emits its own toast plus
        // ResetAction.
        result.apiErrors.forEach { error ->
            when (error.key) {
                "otp_attempt" -> onOtpError(error.message)
                "account.email" -> onEmailError()

                "password" -> {
                    onPasswordError(error.message)
                }

                "email_code" -> {
                    onCodeError(error.message)
                }

                else ->
                    onUnknownError(error.message)
            }
        }
    }

    /**
     * If login require an OTP, otherwise check if workspace is single or not.
     */
    private suspend fun onLoginSuccess(
        result: Result.Success<AuthResponse>,
        onOtpRequired: suspend () -> Unit,
        onEmailError: suspend (Long) -> Unit,
        onSingleWorkspace: suspend (Long, Boolean) -> Unit,
        onWorkspaces: suspend (Long, Boolean) -> Unit,
        onConnectionError: suspend () -> Unit,
        onUnknownError: suspend (String?) -> Unit,
    ) {
        // The OTP check runs before the workspace refresh, so no further network call is made when
        // a second factor is required.
        if (result.data.reason == "require_otp_2fa") {
            onOtpRequired()
            return
        }

        // The refreshed list is searched for the entry whose id equals the accountId from the auth
        // reply.
        val workspaces = accountRepository.updateWorkspaces()

        when (workspaces) {
            is Result.Success -> {
                val selectedWorkspace = workspaces.data.data.firstOrNull { it.id == result.data.accountId }
                    ?: run {
                        // When no entry matches, the workspaces route is used with -1 and false.
                        // Because isNew is false, handleAuthResult ignores the id, and -1 never
                        // reaches a deeplink.
                        onWorkspaces(-1L, false)
                        return
                    }

                when {
                    // The checks run in order: an unsupported email wins over an unset name, and
                    // both win over the workspace count.
                    selectedWorkspace.hasUnsupportedEmail() -> {
                        onEmailError(selectedWorkspace.id)
                    }

                    selectedWorkspace.hasUnsetName() -> {
                        // An unset name goes to the plain workspaces route, dropping the account
                        // id and isNew.
                        onWorkspaces(-1L, false)
                    }

                    (selectedWorkspace.workspaces).size == 1 -> {
                        // Exactly one workspace takes the single-workspace path; zero or two or
                        // more fall to the else branch.
                        onSingleWorkspace(
                            result.data.accountId,
                            result.data.isNew,
                        )
                    }

                    else -> onWorkspaces(result.data.accountId, result.data.isNew)
                }
            }

            is Result.Error -> {
                // Uses the same connection mapping as onLoginError but has no 429 case, so a 429
                // here is handled as API errors or as an unknown error.
                if (workspaces.error is IOException || workspaces.code >= 500) {
                    onConnectionError()
                    return
                }

                if (workspaces.apiErrors.errors.isEmpty()) {
                    onUnknownError(workspaces.message)
                    return
                }

                // Every API error from the refresh becomes its own unknown-error callback, with no
                // key-based dispatch.
                workspaces.apiErrors.forEach { apiError ->
                    onUnknownError(apiError.message)
                }
            }

            else -> {
                // Any other Result state reports an unknown error with a null message.
                onUnknownError(null)
            }
        }
    }
}
