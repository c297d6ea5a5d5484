/*
 * Serves one user id. It exposes that user as a flow and turns a transfer request into UI actions.
 * Each call to transfer launches the repository call in scope and emits EmptyAction on success, or
 * one snackbar per API error.
 */
package transferowner

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import app.R
import app.navigation.BaseViewModel
import app.repository2.CompanyRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import datapoint.Result
import app.di5.UserRepository

internal class TransferOwnershipViewModel(private val userId: Long) : BaseViewModel() {

    private val userService: UserRepository by inject()
    private val transferService: CompanyRepository by inject()

    /**
     * Null users are dropped, so the screen renders nothing until a user is found.
     */
    val userFlow = userService.observeUser(userId).filterNotNull()
    /**
     * With no replay or buffer, an emit suspends until collectors receive it, and an action
     * emitted while nothing collects is lost.
     */
    val events = MutableSharedFlow<UiAction>()

    /**
     * Each call starts its own coroutine, so repeated calls run concurrently. The returned Job
     * lets callers wait for it or cancel it.
     */
    fun transfer(): Job =
        scope.launch {
            when (val result = transferService.transferOwnership(userId)) {

                is Result.Success -> events.emit(EmptyAction)
                is Result.Error -> {
                    // Emits one snackbar per error, in list order, and nothing for an empty list.
                    result.apiErrors.forEach { error ->
                        when {
                            error.key == "user.id" && error.code == "not_found" -> {
                                events.emit(SnackbarAction(R.string.e0))
                            }
                            error.key == "system" && error.code == "unhandled" -> {
                                events.emit(SnackbarAction(R.string.f0))
                            }
                            else -> {
                                events.emit(SnackbarAction(R.string.g0))
                            }
                        }
                    }
                }
                else -> Unit
            }

        }
}
