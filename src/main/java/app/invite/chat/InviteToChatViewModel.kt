/*
 * Sends the invitation for the given emails and chat with the chosen role, and reports the outcome
 * as one-off UI actions: EmptyAction on success, a toast on error.
 */
package app.invite.chat

import app.navigation.BaseViewModel
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import com.belbero.model.user.Role
import datapoint.Result
import employees.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import app.repository2.CompanyRepository

class InviteToChatViewModel(
    val emails: List<String>,
    private val chatId: Long,
) : BaseViewModel() {

    private val service: CompanyRepository by inject()

    val roleState: MutableStateFlow<Role> = MutableStateFlow(Role.USER)

    /**
     * With no replay and no buffer, an action emitted while nothing collects is dropped.
     */
    val actions: MutableSharedFlow<UiAction> = MutableSharedFlow()

    private var inviteJob: Job? = null

    /**
     * While a job is still active it is returned again, so repeated taps do not send duplicate
     * invitations; otherwise a new job is launched and remembered.
     */
    fun invite() = inviteJob?.takeIf { it.isActive } ?: scope.launch {
        val result = service.inviteEmployees(emails, roleState.value, chatId)
        when (result) {
            is Result.Success -> {
                actions.emit(EmptyAction)
            }

            is Result.Error -> {
                actions.emit(ToastAction(R.string.employees_invite_error_title, result.message))
            }
            is Result.Loading -> Unit
        }
    }.also { inviteJob = it }
}
