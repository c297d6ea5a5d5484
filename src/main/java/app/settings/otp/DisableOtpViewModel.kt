/*
 * Disables one-time-password protection for one account: the screen writes the typed code through
 * setOtpInput, then calls disableOtp, which reads that value and sends it to the repository. On
 * success a toast and then EmptyAction are emitted on eventChannel; on failure onDisableError
 * sorts the error into a dialog, a rate-limit toast, an inline errorMessage or a generic error
 * toast. The input must be set before disableOtp runs, since the launched coroutine reads otpInput
 * when it starts.
 */
package app.settings.otp

import app.account.LayoutRes
import app.navigation.BaseViewModel
import com.belbero.networking.ApiError
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import actions2.DefaultDialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction

internal class DisableOtpViewModel(
    private val accountId: Long
) : BaseViewModel() {

    private val repository: AccountRepository by inject()

    val otpInput = MutableStateFlow("")
    val errorMessage = MutableStateFlow<String?>(null)

    /**
     * Created with no replay or buffer, so events emitted while nothing is collecting are dropped.
     */
    val eventChannel = MutableSharedFlow<UiAction>()

    fun setOtpInput(text: String) {
        otpInput.value = text
    }

    fun disableOtp(): Job = scope.launch {
        val code = otpInput.value

        // Only the success branch reaches the final EmptyAction emit; any other Result returns
        // early.
        when (val result = repository.disableOtp(accountId, code)) {
            is Result.Success -> {
                eventChannel.emit(
                    ToastAction(textRes = LayoutRes.otpDisabled)
                )
            }
            is Result.Error -> {
                result.onDisableError(
                    onConnectionError = {
                        eventChannel.emit(
                            DefaultDialogAction
                        )
                    },
                    onTooManyRequests = {
                        eventChannel.emit(ToastAction(textRes = LayoutRes.tooManyRequests))
                    },
                    onCodeError = { message ->
                        errorMessage.value = message
                    },
                    onUnknownError = { message ->
                        eventChannel.emit(
                            ToastAction(LayoutRes.disableOtpError, message)
                        )
                    }
                )
                return@launch
            }
            else -> return@launch
        }

        eventChannel.emit(EmptyAction)
    }

    // Routes each API error to the matching handler; connection and rate-limit failures short-circuit.
    private suspend fun Result.Error<Unit>.onDisableError(
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onCodeError: suspend (message: String) -> Unit,
        onUnknownError: suspend (message: String?) -> Unit,
    ) {
        when {
            // Transport failures and any 5xx status, for example 503, are shown as the default
            // dialog rather than a message.
            error is IOException || code >= 500 -> {
                onConnectionError()
                return
            }
            code == 429 -> {
                onTooManyRequests()
                return
            }
        }

        // With no structured errors the Result's own message, possibly null, feeds the generic
        // toast.
        if (apiErrors.errors.isEmpty()) {
            onUnknownError(message)
            return
        }

        // Each listed error triggers its own handler, so two errors can give two toasts, and a
        // later "otp.code" error overwrites an earlier inline message.
        for (apiError: ApiError in apiErrors) {
            when (apiError.code) {
                "otp.code" -> onCodeError(apiError.message)
                else -> onUnknownError(apiError.message)
            }
        }
    }

}
