package otp.content

import account.settings.components.OtpComponents
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.account.R

/**
 * Shows the recovery codes in the order given. An empty list still draws the card, with only its
 * padding inside. onCopy receives no codes, so the caller must supply the text to copy.
 */
@Composable
fun RecoveryScreenContent(
    codes: List<String>,
    onContinue: () -> Unit,
    onCopy: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OtpComponents.otpTitle(
            text = stringResource(R.string.recovery_title),
        )
        OtpComponents.otpText(
            text = stringResource(R.string.recovery_description),
        )
        // This and the matching spacer below split the leftover height equally, so the card, copy
        // button and hint sit midway between the description and the continue button.
        Spacer(modifier = Modifier.weight(1F))
        OtpComponents.otpCard(
            modifier = Modifier.padding(vertical = 16.dp),
            backgroundColor = MaterialTheme.colorScheme.surface,
            content = {
                Column(
                    modifier = Modifier.padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each code gets its own line, 8 dp apart.
                    codes.forEach {
                        Text(text = it, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        )
        OtpComponents.copyButton(
            text = stringResource(R.string.recovery_copy),
            onClick = onCopy,
        )
        OtpComponents.otpText(
            text = stringResource(R.string.recovery_hint),
        )
        Spacer(modifier = Modifier.weight(1F))
        OtpComponents.mainButton(
            text = stringResource(R.string.recovery_continue),
            onClick = onContinue,
        )
    }
}
