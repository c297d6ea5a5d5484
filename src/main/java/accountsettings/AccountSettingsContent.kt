/*
 * Lays out the account settings page as one vertical column with 8 dp gaps: the account's email, a
 * security card for two-factor options, a logout button and a bottom spacer. All decisions are
 * left to the caller through the three callbacks.
 */
package accountsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.compose.utils.ListBottomSpacer
import account.settings.components.AccountEmail
import account.settings.components.LogoutButton
import account.settings.components.SecurityCard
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
    AccountEmail(
        account.email,
    )

    // The OTP switch shows as on only when the two-factor state is exactly ACTIVE; every other
    // state shows it as off.
    SecurityCard(
        otpEnabled = account.twoFa == TwoFaState.ACTIVE,
        onOtp = onOtp,
        onCodes = onCodes,
    )

    LogoutButton(
        navigateToLogout = onLogout,
    )

    ListBottomSpacer()
}
