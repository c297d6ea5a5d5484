/*
 * Holds the typed one-time code and its error text for the code screen and submits them, with the
 * original request, to the login component. Outcomes reach the screen as events or as an error
 * message.
 */
package app.login.otp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.login2.LoginComponent
import com.belbero.model.account.AuthRequest

internal class OtpViewModel(
    private val request: AuthRequest
) : BaseViewModel() {

    private val store = LoginComponent()

    private val otpText = MutableStateFlow("")
    private val errorMessage = MutableStateFlow<String?>(null)

    private val events = MutableSharedFlow<UiAction>()

    /**
     * Rebuilt on every read, so the request passed to login always carries the current otpText
     * value.
     */
    private val mainScope: AuthRequest
        get() = request.copy(
            otpCode = otpText.value,
        )

    fun getOtpText(): MutableStateFlow<String> = otpText
    fun getErrorMessage(): MutableStateFlow<String?> = errorMessage
    fun getEvents(): MutableSharedFlow<UiAction> = events

    suspend fun submitOtp() {
        store.login(
            request = mainScope,
            actions = events,
            onPasswordError = {
                events.emit(ToastAction(message = it))
                events.emit(EmptyAction)
            },
            onOtpError = {
                errorMessage.value = it
            },
        )
    }

}
