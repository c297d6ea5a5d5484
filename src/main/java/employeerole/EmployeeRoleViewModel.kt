/*
 * Lets the user pick a company role for one employee and save it. The employee is observed by id
 * through UserRepository, and the selection starts at the employee's current role. Saving is
 * enabled only while a non-null selection differs from that role. Saving calls switchEmployeeRole
 * and reports the outcome through events and ScreenResults.
 */
package employeerole

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import app.repository2.CompanyRepository
import app.employees.R
import app.navigation.BaseViewModel
import app.phone.collectFirst
import app.results.ScreenResults
import app.di5.UserRepository
import com.belbero.model.user.Role
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class EmployeeRoleViewModel(private val userId: Long) : BaseViewModel() {

    private val companyRepository: UserRepository by inject()
    private val roleRepository: CompanyRepository by inject()

    val user = companyRepository.observeUser(userId).filterNotNull()
    val selectedRole = MutableStateFlow<Role?>(null)

    /**
     * Recomputed whenever the user or the selection emits, and false while the selection is null.
     */
    val saveEnabled =
        user.combine(selectedRole) { user, role -> user.companyRole != role && role != null }

    val events = MutableSharedFlow<UiAction>()

    init {
        // Start with the employee's current role selected
        scope.launch {
            selectedRole.value = user.collectFirst().companyRole
        }
    }

    fun getPushed() {
        scope.launch {
            // Waits for a non-null selection, so a save started before init sets it suspends
            // instead of sending null.
            val result = roleRepository.switchEmployeeRole(userId, selectedRole.filterNotNull().collectFirst())
            if (result is Result.Success) {
                // On success the toast comes first, then EmptyAction, then the updated user is
                // delivered as UserChanged.
                events.emit(ToastAction(R.string.notification_settings_updated))
                events.emit(EmptyAction)
                ScreenResults.deliver(UserChanged(result.value))
            }
            if (result is Result.Error) {
                // A failure shows only a snackbar with the repository's message, and nothing is
                // delivered to ScreenResults.
                events.emit(SnackbarAction(R.string.toast_error_common, result.message))
            }
        }
    }

}
