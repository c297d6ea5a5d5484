/*
 * Renders a security settings section with a title, a switch bound to otpEnabled, and a divider
 * and codes item that animate in while that flag is true. The card holds no state of its own. The
 * switch reports the requested value through onOtp, and the extra rows appear only once the caller
 * passes otpEnabled as true.
 */
package account.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.account.LayoutRes
import ui.theme.subtleShadow

/**
 * The default modifier fills the width. A caller passing its own modifier replaces it and loses
 * fillMaxWidth unless it adds it.
 */
@Composable
fun SecurityCard(
    otpEnabled: Boolean,
    onOtp: (Boolean) -> Unit,
    onCodes: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    Surface(
        modifier = modifier.subtleShadow()
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(LayoutRes.securityTitle),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            // The switch shows otpEnabled rather than local state, so it only changes when the
            // caller updates that value after onOtp.
            SwitchMenuItem(
                text = stringResource(LayoutRes.securityDescription),
                checked = otpEnabled,
                onCheck = { onOtp(it) }
            )
            // The divider and codes item are composed only while visible or while the exit
            // animation runs.
            AnimatedVisibility(visible = otpEnabled) {
                // The 16dp start padding keeps the divider aligned with the menu item text inset.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                ButtonMenuItem(
                    text = stringResource(LayoutRes.otpHint),
                    onClick = onCodes
                )
            }
        }
    }
}
