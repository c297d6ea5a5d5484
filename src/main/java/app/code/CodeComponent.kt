/*
 * Requests an email verification code through the injected account repository and turns the
 * outcome into UI actions. sendCode calls onSuccess on success; on error, onCodeError picks one
 * callback, which emits a dialog or toast action into the caller's FlowCollector.
 */
package app.code

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import account.verification.EmailVerificationPurpose
import actions2.DefaultDialogAction
import actions2.ToastAction
import actions2.UiAction
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.login2.ValidationRules
import java.io.IOException

class CodeComponent : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, so an AccountRepository binding must exist before
     * sendCode is first called.
     */
    private val accountRepository by inject<AccountRepository>()

    suspend fun sendCode(
        email: String,
        purpose: EmailVerificationPurpose,
        events: FlowCollector<UiAction>,
        isResend: Boolean = false,
        onSuccess: suspend () -> Unit = {}
    ) {
        // The request, onSuccess and every emit below run on Dispatchers.Default, not on the
        // caller's dispatcher.
        withContext(Dispatchers.Default) {
            // A Loading result ends the call with no callback and no emitted action.
            when (val result = accountRepository.requestCode(email, purpose, isResend)) {
                is Result.Success -> onSuccess()
                is Result.Error -> result.onCodeError(
                    onConnectionError = {
                        events.emit(DefaultDialogAction)
                    },
                    onTooManyRequests = {
                        events.emit(
                            ToastAction(
                                ValidationRules.TOO_MANY_REQUESTS
                            )
                        )
                    },
                    onUnknownError = {
                        events.emit(
                            ToastAction(
                                ValidationRules.UNKNOWN_ERROR,
                                it
                            )
                        )
                    }
                )
                is Result.Loading -> Unit
            }
        }
    }

    // Network failures and server errors count as connection errors; without
    // specific API errors the general message is reported, else each API error is.
    private suspend fun Result.Error<Unit>.onCodeError(
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onUnknownError: suspend (String?) -> Unit
    ) {
        // Checked before 429, so any code of 500 or more shows the dialog even when API errors are
        // present.
        if (error is IOException || code >= 500) {
            onConnectionError()
            return
        }
        if (code == 429) {
            onTooManyRequests()
            return
        }
        if (apiErrors.errors.isEmpty()) {
            onUnknownError(message)
            return
        }
        // Each API error gets its own toast, so a response with three API errors emits three
        // toasts in order.
        for (apiError in apiErrors) {
            onUnknownError(apiError.message)
        }
    }

}
