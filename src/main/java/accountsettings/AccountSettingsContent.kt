package accountsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import account.settings.components.AccountEmail as accountEmail
import account.settings.components.LogoutButton as logoutButton
import account.settings.components.SecurityCard as securityCard
import com.belbero.model.account.Account
import com.belbero.model.account.TwoFaState

@Composable
fun AccountSettingsContent(
    account: Account,
    onOtp: (Boolean) -> Unit,
    onCodes: () -> Unit,
    onLogout: () -> Unit,
) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    accountEmail(
        account.email,
    )

    // Only ACTIVE counts as enabled; every other TwoFaState shows OTP as off.
    securityCard(
        otpEnabled = account.twoFa == TwoFaState.ACTIVE,
        onOtp = onOtp,
        onCodes = onCodes,
    )

    logoutButton(
        navigateToLogout = onLogout,
    )

    // Kept last so the end of the list gets bottom spacing.
    ListBottomSpacer()
}
