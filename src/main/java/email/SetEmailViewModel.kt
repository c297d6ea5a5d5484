/*
 * Holds the email text and its error as state flows for the screen, plus a shared flow of one-off
 * UI actions. onContinue hands the address and the new-email purpose to CodeComponent.sendCode.
 * Its trailing block emits DataAction("code").
 */
package email

import account.verification.EmailVerificationPurpose
import actions2.DataAction
import actions2.UiAction
import app.code.CodeComponent
import app.navigation.BaseViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class SetEmailViewModel : BaseViewModel() {

    private val requestExecutor = CodeComponent()

    val email = MutableStateFlow("")

    val emailError = MutableStateFlow<String?>(null)

    /**
     * Has no replay, so an emit with no active collector is dropped.
     */
    val actions = MutableSharedFlow<UiAction>()

    suspend fun onContinue() {
        requestExecutor.sendCode(
            email.value, EmailVerificationPurpose.CHANGE_EMAIL_NEW,
            actions
        ) {
            actions.emit(DataAction("code"))
        }
    }
}
