/*
 * Renders a horizontally scrollable row of filter buttons for the employee list: one for account
 * status, one for role, and one for auth type when the state carries it. Each button reads its
 * current selection from EmployeeListState and gets a label-resource function from below. On
 * click, each button sends its matching selector-click event back through onUiEvent.
 */
package app.ui.filter

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import com.belbero.model.user.Role
import employee.filter.AccountStatus
import employee.filter.AuthType
import employee.ui.EmployeeListEvent
import employee.ui.EmployeeListState

@Composable
fun FiltersToolbar(
    uiState: EmployeeListState,
    onUiEvent: (EmployeeListEvent) -> Unit,
) {
    // horizontalScroll comes before padding, so the 60 dp inset sits inside the scrolled content
    // and moves with the buttons. IntrinsicSize.Min sizes the row height to its children.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min)
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 60.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the 8 dp spacedBy gap added, the first button starts 60 + 8 + 8 = 76 dp from the
        // content edge, and the trailing spacer mirrors this at the end.
        Spacer(Modifier.width(8.dp))
        FilterButton(
            title = stringResource(R.string.filter_account_status),
            selected = uiState.selectedStatuses,
            onClick = { emitStatusDropdownOpen(onUiEvent) },
            stringResId = ::accountStatusLabelRes,
        )
        FilterButton(
            title = stringResource(R.string.filter_role),
            selected = uiState.selectedRoles,
            onClick = { emitRolesDropdownOpen(onUiEvent) },
            stringResId = ::roleLabelRes,
        )
        // A null selectedAuthTypes hides the auth type filter entirely, while a non-null value,
        // even an empty one, still shows the button.
        uiState.selectedAuthTypes?.let { authTypes ->
            FilterButton(
                title = stringResource(R.string.filter_auth_type),
                selected = authTypes,
                onClick = { emitLoginTypeDropdownOpen(onUiEvent) },
                stringResId = ::loginTypeLabelRes,
            )
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Each emit helper forwards one fixed event; the onClick lambdas above wrap them, so clicks carry
 * no extra data.
 */
private fun emitStatusDropdownOpen(onUiEvent: (EmployeeListEvent) -> Unit) {
    onUiEvent(EmployeeListEvent.OnStatusSelectorClick)
}

private fun emitRolesDropdownOpen(onUiEvent: (EmployeeListEvent) -> Unit) {
    onUiEvent(EmployeeListEvent.OnRolesSelectorClick)
}

private fun emitLoginTypeDropdownOpen(onUiEvent: (EmployeeListEvent) -> Unit) {
    onUiEvent(EmployeeListEvent.OnAuthSelectorClick)
}

/**
 * Only ADMIN, USER and MULTIGUEST get a label; any other role maps to 0, which Android treats as
 * no resource (ID_NULL).
 */
private fun roleLabelRes(role: Role): Int {
    return when (role) {
        Role.ADMIN -> R.string.role_admin
        Role.USER -> R.string.role_user
        Role.MULTIGUEST -> R.string.role_multiguest
        // Other roles have no label
        else -> 0
    }
}

/**
 * This when has no else branch, so adding a new AccountStatus value fails to compile until it gets
 * a label here; the same holds for AuthType below.
 */
private fun accountStatusLabelRes(accountStatus: AccountStatus): Int {
    return when (accountStatus) {
        AccountStatus.Active -> R.string.account_status_active
        AccountStatus.Suspended -> R.string.account_status_suspended
        AccountStatus.Invited -> R.string.account_status_invited
    }
}

private fun loginTypeLabelRes(authType: AuthType): Int {
    return when (authType) {
        AuthType.Basic -> R.string.auth_type_basic
        AuthType.SSO -> R.string.auth_type_sso
        AuthType.TFA -> R.string.auth_type_tfa
    }
}
