package app.settings.otp

import actions2.DefaultDialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import android.net.Uri
import app.account.LayoutRes
import app.navigation.BaseViewModel
import com.belbero.model.account.OtpCodesResponse
import com.belbero.model.account.OtpSecret
import com.belbero.networking.ApiError
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import java.io.IOException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import messaging.KeyValueStore
import org.koin.core.component.inject
import ui.views.validator.FlowValidator

internal class SetOtpViewModel(
    private val accountId: Long,
    private val onlyRecovery: Boolean
) : BaseViewModel() {

    private val otpRepository: AccountRepository by inject()
    private val configRepository: KeyValueStore by inject()
    private val context: Context by inject()

    val step = MutableStateFlow(if (onlyRecovery) OtpSetupStep.CODE else OtpSetupStep.INTRO)
    val secret = MutableStateFlow(OtpSecret.Empty)
    val code = MutableStateFlow("")
    val codeError = MutableStateFlow<String?>(null)
    val codes = MutableStateFlow<List<String>>(emptyList())

    val events = MutableSharedFlow<UiAction>()

    private val validator = FlowValidator(scope, context) {
        // Codes shorter than 6 characters fail here, so enableOtp never sends them.
        addRule(code, codeError, LayoutRes.codeTooShort) { code -> code.length >= 6 }
    }

    fun advanceStep() {
        if (step.value != OtpSetupStep.RECOVERY) {
            // Moves to the next OtpSetupStep in declaration order, so this depends on the enum's
            // ordering; once at RECOVERY it stays there.
            step.value = OtpSetupStep.entries[step.value.ordinal + 1]
        }
    }

    suspend fun wikiUrl(): Uri =
        Uri
            .parse(configRepository.getString("knowledge_base"))
            .buildUpon()
            .path("articles/2fa")
            .build()

    suspend fun enableOtp() {
        if (!validator.validate()) return

        when (val response = otpRepository.enableOtp(accountId, code.value)) {
            is Result.Success -> {
                // Codes are stored before advancing, so the next step already has them.
                codes.value = response.data.codes
                advanceStep()
            }

            is Result.Error -> {
                response.onEnableError(
                    onConnectionError = {
                        events.emit(DefaultDialogAction)
                    },
                    onTooManyRequests = {
                        events.emit(ToastAction(LayoutRes.tooManyRequests))
                    },
                    onCodeError = { codeError.value = it },
                    onUnknownError = { events.emit(ToastAction(LayoutRes.genericError, it)) }
                )
            }
            is Result.Loading -> Unit
        }
    }

    suspend fun generateOtpSecret() {
        // Avoid generating the secret again
        if (secret.value != OtpSecret.Empty) {
            advanceStep()
            return
        }

        val response = otpRepository.generateOtpSecret(accountId)

        when (response) {
            is Result.Success -> {
                secret.value = response.data
                advanceStep()
            }

            is Result.Error -> events.emit(ToastAction(LayoutRes.genericError, response.message))
            is Result.Loading -> Unit
        }
    }

    fun onBack() = scope.launch {
        val stepToCheck = if (onlyRecovery) {
            OtpSetupStep.CODE
        } else {
            OtpSetupStep.INTRO
        }

        when {
            // Steps back one entry in declaration order; on the first step of this flow (CODE when
            // onlyRecovery, otherwise INTRO) it emits EmptyAction instead.
            step.value != stepToCheck -> step.value = OtpSetupStep.entries[step.value.ordinal - 1]
            else -> events.emit(EmptyAction)
        }
    }

    fun onCodeChanged(text: String) {
        code.value = text
        codeError.value = null
    }

    private suspend fun Result.Error<OtpCodesResponse>.onEnableError(
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onCodeError: suspend (String) -> Unit,
        onUnknownError: suspend (String) -> Unit
    ) {
        // I/O failures and any 5xx status are both reported as a connection problem; 429 is
        // checked only after that.
        if (error is IOException || code >= 500) return onConnectionError()
        if (code == 429) return onTooManyRequests()

        when {
            // With no structured errors, the top-level message is shown. Otherwise each error is
            // handled on its own, so several errors can raise several toasts, and only "otp.code"
            // goes to the field.
            apiErrors.errors.isEmpty() -> onUnknownError(message)
            else -> apiErrors.forEach {
                when (it.code) {
                    "otp.code" -> onCodeError(it.message)
                    else -> onUnknownError(it.message)
                }
            }
        }
    }
}
