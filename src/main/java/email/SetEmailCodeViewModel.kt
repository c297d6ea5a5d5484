/*
 * Holds the entered code and its field error as state flows, and sends one-off UI actions through
 * a shared flow that the screen collects. When the code is complete, it sends the user id, email
 * and current code through the account repository on the default dispatcher. It then emits success
 * navigation, or passes the error to a classifier that chooses a dialog, a toast or a code-field
 * error. Resending goes through a code component that emits into the same action flow.
 */
package email

import account.verification.EmailVerificationPurpose
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.ToastAction
import actions2.UiAction
import app.code.CodeComponent
import app.navigation.BaseViewModel
import app.login2.ValidationRules
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.account.model.auth.AuthResponse
import deeplinks.SuccessDeeplink
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

/**
 * ViewModel для [SetEmailCodeFragment].
 */
internal class SetEmailCodeViewModel(
    private val email: String,
    val userId: Long,
) : BaseViewModel() {

    val code = MutableStateFlow("")
    val codeError = MutableStateFlow<String?>(null)
    /**
     * No replay and no buffer: emit suspends until current collectors take the action, and an
     * action emitted with no collector is lost.
     */
    val actions = MutableSharedFlow<UiAction>()

    /** Используется для повторной отправки кода (метод [onResend]). */
    private val emailChanger = CodeComponent()

    private val accountRepository: AccountRepository by inject()

    /**
     * Код готов - отправка на сервер.
     * Обработчик ошибок в [onSetEmailError].
     */
    suspend fun onCodeReady() = withContext(Dispatchers.Default) {
        // The code is read once, when the request starts, so edits made while the request runs are
        // not sent.
        when (val result = accountRepository.correctEmptyEmail(
            userId,
            email,
            code.value
        )) {
            is datapoint.Result.Success -> {
                // Only a successful result navigates away; other result types fall through to the
                // empty branch.
                actions.emit(DeeplinkAction(SuccessDeeplink()))
            }
            is datapoint.Result.Error -> onSetEmailError(
                error = result,
                onConnectionError = {
                    actions.emit(DefaultDialogAction)
                },
                onTooManyRequests = {
                    actions.emit(ToastAction(ValidationRules.TOO_MANY_REQUESTS))
                },
                onCodeError = {
                    codeError.value = it
                },
                onUnknownError = {
                    actions.emit(ToastAction(ValidationRules.UNKNOWN_ERROR, message = it))
                },
            )

            else -> {}
        }
    }

    /**
     * Обработчик ошибок для [onCodeReady].
     * @see AccountRepository.correctEmptyEmail
     * [onCodeError] для поля `code_new`, [onUnknownError] - для других полей.
     */
    private suspend fun onSetEmailError(
        error: datapoint.Result.Error<AuthResponse>,
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onCodeError: suspend (String) -> Unit,
        onUnknownError: suspend (String?) -> Unit,
    ) {
        // The order decides the outcome: a transport failure or any 5xx shows the connection
        // dialog even if field errors are present, for example a 503 that carries them.
        if (error.error is IOException || error.code >= 500) {
            onConnectionError.invoke()
            return
        }

        // Checked before field errors, so a 429 produces only the rate-limit toast.
        if (error.code == 429) {
            onTooManyRequests.invoke()
            return
        }

        // With no field errors, the general message goes to the unknown handler and may be null.
        if (error.apiErrors.errors.isEmpty()) {
            onUnknownError.invoke(error.message)
            return
        }

        // Each error is handled in turn: repeated code_new errors overwrite codeError so the last
        // one stays, and every other key emits its own toast.
        error.apiErrors.forEach { apiError ->
            when (apiError.key) {
                "code_new" -> onCodeError.invoke(apiError.message)
                else -> onUnknownError.invoke(apiError.message)
            }
        }
    }

    /**
     * Повторная отправка кода.
     * Обрабатывается внутри [emailChanger].
     */
    suspend fun onResend(onSuccess: () -> Unit) =
        emailChanger.sendCode(
            email,
            EmailVerificationPurpose.CHANGE_EMAIL_NEW,
            actions,
            true,
            onSuccess
        )
}
