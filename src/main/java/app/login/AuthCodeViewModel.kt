/*
 * Holds the state behind the login code screen: the typed code, the last code error and a stream
 * of UI actions. Login and resend are delegated to LoginComponent and CodeComponent, which report
 * back through that action stream.
 */
package app.login

import actions2.UiAction
import app.code.CodeComponent
import app.login2.LoginComponent
import app.navigation.BaseViewModel
import com.belbero.model.account.AuthRequest
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class AuthCodeViewModel(private val request: AuthRequest) : BaseViewModel() {
    private val sessionStore = LoginComponent()
    private val coordinator = CodeComponent()

    private val codeState = MutableStateFlow("")
    private val errorState = MutableStateFlow<String?>(null)
    /**
     * Default SharedFlow with no replay or buffer: emit waits for active collectors, and actions
     * emitted while nothing collects are dropped.
     */
    private val effects = MutableSharedFlow<UiAction>()

    val email: String = request.email ?: throw IllegalStateException()
    /**
     * Rebuilt on every read, so it carries whatever code codeState holds at that moment.
     */
    val childJob: AuthRequest get() = request.copy(code = codeState.value)

    val actions: MutableSharedFlow<UiAction> get() = effects
    val immediateScope: MutableStateFlow<String> get() = codeState
    val errorFlow: MutableStateFlow<String?> get() = errorState

    /**
     * Code errors go to errorState rather than the action stream.
     */
    suspend fun onCodeReady() {
        sessionStore.login(childJob, effects, onCodeError = { error ->
            errorFlow.value = error
        })
    }

    suspend fun onResend(onSuccess: () -> Unit) {
        coordinator.sendCode(
            email,
            account.verification.EmailVerificationPurpose.LOGIN,
            effects,
            true,
            onSuccess
        )
    }
}
