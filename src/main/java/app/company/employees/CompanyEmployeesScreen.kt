/*
 * Shows the company's employee list as a Compose screen driven by CompanyEmployeesViewModel.
 * ComposeContent renders uiState through EmployeesContent and forwards UI events and visible list
 * positions back to the view model. One-shot EmployeeNavigation values from uiActionFlow go to
 * ActionCollector. It opens the filter, sort and per-employee action bottom sheets, shows
 * snackbars or error dialogs, navigates through rootRouter, or scrolls the shared list. Each sheet
 * starts with the selection from the current uiState and writes every change straight back through
 * the view model, which then emits a new uiState.
 */
package app.company.employees

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import deeplinks.EmployeeRoleDeeplink
import app.compose.utils.visibleItemsPositions
import app.user.edit.UserEditScreen
import employee.ui.EmployeeNavigation
import employee.ui.EmployeeListEvent
import employee.filter.AuthType
import employee.filter.EmployeeSorting
import employee.filter.AccountStatus
import app.employee.Employee
import app.R
import app.extensions.android.confirmActionWithDialog
import app.extensions.android.showSnackbar
import app.navigation.Reselectable
import app.navigation.rootRouter
import app.navigation.viewModel
import app.navigation.ComposableScreen
import app.navigation.getViewContext
import app.navigation.pushController
import app.parcel.UserIdParcel
import app.parcel.UserKeyParcel
import app.ui.bottomsheet.BottomSheetSelector
import ui.bottomsheet.actions.SheetSection.ACTIONS
import app.ui.filter.EmployeesContent
import com.belbero.model.user.Role
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import screen.invite.InviteEmployeeScreen
import ui.bottomsheet.BottomSheetActions
import td.smartScrollToItem
import ui.multiselect.BottomSheetMultiSelector

/**
 * isFromNotification is read only in onViewCreated, where it switches the list to newest-first
 * sorting before the first render.
 */
class CompanyEmployeesScreen(
    private val isFromNotification: Boolean = false
) : ComposableScreen(),
    Reselectable {

    /**
     * This constructor ignores the Bundle, so a screen built this way always uses the default
     * sorting.
     */
    constructor(bundle: Bundle) : this(isFromNotification = false)

    private val viewModel: CompanyEmployeesViewModel by viewModel()

    /**
     * Tapping the tab that is already selected reloads the employees instead of doing nothing.
     */
    override fun onReselected() {
        viewModel.reloadEmployees()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        if (isFromNotification) {
            // show new employees first when opening from notification
            viewModel.setSorting(EmployeeSorting.NewFirst)
        }
    }

    @Composable
    override fun ComposeContent() {
        val listState = rememberLazyListState()
        // Keyed on Unit, the collector starts once when ComposeContent enters composition and is
        // cancelled when it leaves. It receives the same listState that EmployeesContent draws, so
        // ScrollToItem moves the visible list.
        LaunchedEffect(Unit) {
            viewModel.uiActionFlow.collect(ActionCollector(listState))
        }

        val visibleItems = listState.visibleItemsPositions()
        // snapshotFlow emits each time the visible positions change, so the view model hears of
        // every scroll. The effect restarts only if visibleItems becomes a different object.
        LaunchedEffect(visibleItems) {
            snapshotFlow { visibleItems.value }
                .collect {
                    viewModel.onUiEvent(EmployeeListEvent.OnListPositionsChange(it))
                }
        }
        // The by delegate recomposes EmployeesContent on each new uiState value.
        val uiState by viewModel.uiState.collectAsState()
        EmployeesContent(
            uiState = uiState,
            onUiEvent = viewModel::onUiEvent,
            lazyListState = listState,
        )
    }

    /**
     * emit runs inside the LaunchedEffect coroutine and turns each navigation value into exactly
     * one side effect.
     */
    private inner class ActionCollector(private val listState: LazyListState) : FlowCollector<EmployeeNavigation> {
        override suspend fun emit(value: EmployeeNavigation) {
            when (value) {
                EmployeeNavigation.OpenAuthSelector -> showAuthTypeFilter()
                EmployeeNavigation.OpenRoleSelector -> showRoleFilter()
                EmployeeNavigation.OpenStatusSelector -> showStatusFilter()
                EmployeeNavigation.OpenSortingSelector -> showSortDialog()
                is EmployeeNavigation.OpenEmployeeActions -> showEmployeeActions(value.employee)

                is EmployeeNavigation.ShowErrorDialog -> value.show(view)
                // view is null when the screen has no view; the snackbar is then skipped without
                // error.
                EmployeeNavigation.ShowEmployeeKicked -> view?.showSnackbar(R.string.employees_kicked)
                EmployeeNavigation.ShowEmployeeSuspended -> view?.showSnackbar(R.string.employees_suspended)
                EmployeeNavigation.ShowEmployeeResumed -> view?.showSnackbar(R.string.employees_resumed)

                is EmployeeNavigation.NavigateToEmployee -> navigate(
                    UserKeyParcel(value.employee.id), rootRouter)
                EmployeeNavigation.NavigateToNoLicenses -> rootRouter.pushController(InviteEmployeeScreen())
                EmployeeNavigation.NavigateToInviteEmployee -> rootRouter.pushController(InviteEmployeeScreen())

                is EmployeeNavigation.ScrollToItem -> {
                    // Stopping a running fling first keeps it from fighting the programmatic
                    // scroll to value.index.
                    listState.stopScroll()
                    listState.smartScrollToItem(value.index)
                }
            }
        }
    }

    /**
     * Kicking takes two steps. The dialog suspends on mainScope until the user answers, and only a
     * confirmed answer calls kickEmployee. Without a view context the method returns with no
     * dialog, and a null company name shows as an empty string in the message.
     */
    private fun confirmKickingEmployee(employee: Employee) {
        val context = getViewContext() ?: return
        val companyName = viewModel.getCompanyName().orEmpty()
        mainScope.launch {
            val message = context.getString(R.string.employees_kick_confirm_message, employee.fullName, companyName)
            val title = context.getString(R.string.employees_kick_confirm_title)
            val confirmed = context.confirmActionWithDialog(title, message)
            if (confirmed) {
                viewModel.kickEmployee(employee)
            }
        }
    }

    private fun showAuthTypeFilter() {
        val context = view?.context ?: return
        val dialog = BottomSheetMultiSelector(
            context = context,
            onItemSelect = viewModel::addAuthType,
            onItemDeselect = viewModel::removeAuthType,
            titleResId = {
                when (it) {
                    AuthType.Basic -> R.string.employees_auth_basic
                    AuthType.TFA -> R.string.employees_auth_tfa
                    AuthType.SSO -> R.string.employees_auth_sso
                }
            },
        )
        // Items appear in the declaration order of AuthType.entries.
        dialog.addItems(AuthType.entries)
        // selectedAuthTypes may be null, and then no item starts checked. Every check or uncheck
        // calls addAuthType or removeAuthType at once rather than on close.
        viewModel.uiState.value.selectedAuthTypes?.let { dialog.selectItems(it) }
        dialog.setTitle(context.getString(R.string.employees_filter_auth_title))
        // The sheet opens only if it received at least one item.
        if (!dialog.isEmpty) dialog.show()
    }

    /**
     * Builds a per-employee sheet. Open and access are added unconditionally, edit only when
     * isOwnerAdmin returns true, and kick only when canDeleteEmployee does.
     */
    private fun showEmployeeActions(employee: Employee) {
        val context = view?.context ?: return
        val dialog = BottomSheetActions(context, {}, ACTIONS, false)
        dialog.title(R.string.employees_actions_title)

        dialog.addSimpleAction(
            iconRes = R.drawable.ic_profile,
            titleRes = R.string.employees_action_open,
            onClick = { navigate(UserIdParcel(employee.id), rootRouter) },
        )

        dialog.addSimpleAction(
            iconRes = R.drawable.ic_access,
            titleRes = R.string.employees_action_access,
            onClick = { navigate(EmployeeRoleDeeplink(employee.id), rootRouter) },
        )

        if (viewModel.isOwnerAdmin(employee)) {
            dialog.addSimpleAction(
                iconRes = R.drawable.ic_edit,
                titleRes = R.string.employees_action_edit,
                onClick = { rootRouter.pushController(UserEditScreen(employee.id)) },
            )
        }

        // At most one of the suspend/resume actions is added: suspend for an active employee,
        // resume for a suspended one (the first commit had the two the wrong way round).
        if (!employee.suspended && employee.active) {
            dialog.addSimpleAction(
                iconRes = R.drawable.ic_suspend,
                titleRes = R.string.employees_action_suspend,
                onClick = { viewModel.suspendEmployee(employee) },
            )
        } else if (employee.suspended) {
            // An employee with active false and suspended false gets neither the suspend nor the
            // resume action.
            dialog.addSimpleAction(
                iconRes = R.drawable.ic_resume,
                titleRes = R.string.employees_action_resume,
                onClick = { viewModel.resumeEmployee(employee) },
            )
        }

        if (viewModel.canDeleteEmployee(employee)) {
            // Tapping kick only opens the confirmation dialog, and the view model is called after
            // the user confirms.
            dialog.addSimpleAction(
                iconRes = R.drawable.ic_delete,
                titleRes = R.string.employees_action_kick,
                onClick = { confirmKickingEmployee(employee) },
            )
        }

        // The sheet is shown only if at least one action was added.
        if (!dialog.hasNoActions()) {
            dialog.show()
        }
    }

    /**
     * Works like the auth filter, but the items come from Role.entriesNoGuest and selectedRoles is
     * passed without a null check.
     */
    private fun showRoleFilter() {
        val context = view?.context ?: return
        val dialog = BottomSheetMultiSelector(
            context = context,
            onItemSelect = viewModel::addRole,
            onItemDeselect = viewModel::removeRole,
            titleResId = { role: Role ->
                when (role) {
                    Role.ADMIN -> R.string.employees_role_admin
                    Role.USER -> R.string.employees_role_user
                    Role.MULTIGUEST -> R.string.employees_role_multiguest
                    else -> 0
                }
            },
        )
        dialog.addItems(Role.entriesNoGuest)
        dialog.selectItems(viewModel.uiState.value.selectedRoles)
        dialog.setTitle(context.getString(R.string.employees_filter_role_title))
        if (!dialog.isEmpty) dialog.show()
    }

    /**
     * Single-choice sheet: the current sorting starts selected, and picking an entry calls
     * setSorting, which reorders the list through uiState.
     */
    private fun showSortDialog() {
        val context = view?.context ?: return
        val dialog = BottomSheetSelector<EmployeeSorting>(
            context = context,
            onItemSelect = { viewModel.setSorting(it) },
            titleResId = {
                when (it) {
                    EmployeeSorting.OldFirst -> R.string.employees_sorting_old_first
                    EmployeeSorting.NewFirst -> R.string.employees_sorting_new_first
                    EmployeeSorting.ByAlphabet -> R.string.employees_sorting_alphabet
                }
            },
        )
        dialog.addItems(EmployeeSorting.entries)
        dialog.selectItem(viewModel.uiState.value.sorting)
        dialog.setSelectorTitle(context.getString(R.string.employees_sorting_title))
        // Returns without showing the sheet when no sorting entries were added.
        if (dialog.isItemsEmpty()) return
        dialog.show()
    }

    /**
     * Same as the role filter for AccountStatus: selectedStatuses starts checked, and each toggle
     * is forwarded to addStatus or removeStatus.
     */
    private fun showStatusFilter() {
        val context = view?.context ?: return
        val dialog = BottomSheetMultiSelector(
            context = context,
            onItemSelect = viewModel::addStatus,
            onItemDeselect = viewModel::removeStatus,
            titleResId = {
                when (it) {
                    AccountStatus.Active -> R.string.employees_status_active
                    AccountStatus.Suspended -> R.string.employees_status_suspended
                    AccountStatus.Invited -> R.string.employees_status_invited
                }
            },
        )
        dialog.addItems(AccountStatus.entries)
        dialog.selectItems(viewModel.uiState.value.selectedStatuses)
        dialog.setTitle(context.getString(R.string.employees_filter_status_title))
        if (!dialog.isEmpty) dialog.show()
    }
}
