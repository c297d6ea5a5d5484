/*
 * Holds the invite screen's typed address, the set of addresses chosen for invitation and a
 * validity flow over the typed text; sendInvites sends the whole set in one repository call on the
 * IO dispatcher and turns the result into UI actions on a shared flow, and because the chosen
 * addresses form a set, no address is sent twice.
 */
package app.invite

import actions2.DefaultDialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.login2.ValidationRules
import app.navigation.BaseViewModel
import app.repository2.CompanyRepository
import datapoint.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import ui.views.validator.emailAddressValidator
import java.io.IOException

/**
 * Collects the e-mails typed on the invite screen and invites them all as employees at once.
 */
internal class InviteEmailsViewModel : BaseViewModel() {

    private val companyRepository: CompanyRepository by inject()

    val email = MutableStateFlow("")
    val invitedEmails = MutableStateFlow<Set<String>>(emptySet())
    val emailValidity = email.map { emailAddressValidator(it) }

    /**
     * With no replay and no buffer, an emitted action is dropped when nobody collects it, and emit
     * suspends until every collector has taken it.
     */
    val actions = MutableSharedFlow<UiAction>()

    suspend fun sendInvites() {
        val result = withContext(Dispatchers.IO) {
            // The set is copied into a list when the call starts, so addresses changed while the
            // request runs are not sent.
            companyRepository.inviteEmployees(invitedEmails.value.toList())
        }
        when (result) {
            is Result.Success -> actions.emit(EmptyAction)
            is Result.Error -> when {
                // Network failures and server errors (code 500 or above) are checked first and
                // show the default dialog, even when the body carries API errors.
                result.error is IOException || result.code >= 500 -> actions.emit(DefaultDialogAction)
                result.code == 429 -> actions.emit(ToastAction(ValidationRules.TOO_MANY_REQUESTS))
                // With no API errors, one toast shows the result's message; otherwise one toast is
                // emitted for each API error, in order.
                result.apiErrors.errors.isEmpty() -> actions.emit(ToastAction(ValidationRules.UNKNOWN_ERROR, result.message))
                else -> result.apiErrors.forEach { actions.emit(ToastAction(ValidationRules.UNKNOWN_ERROR, it.message)) }
            }
            else -> {}
        }
    }
}
