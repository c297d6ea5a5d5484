/*
 * Shows a list of recovery codes between a title, description and hint, with a copy button and a
 * continue button. The caller supplies the codes and both callbacks, and this screen only renders
 * them. Nothing is copied or stored here: both buttons just forward their clicks.
 */
package otp.content

import account.settings.components.CopyButton
import account.settings.components.MainButton
import account.settings.components.OtpCard
import account.settings.components.OtpText
import account.settings.components.OtpTitle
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
        OtpTitle(
            text = stringResource(R.string.recovery_title),
        )
        OtpText(
            text = stringResource(R.string.recovery_description),
        )
        // This spacer and the one below the hint share the leftover height equally. That centres
        // the card, copy button and hint between the description and the continue button at the
        // bottom.
        Spacer(modifier = Modifier.weight(1F))
        OtpCard(
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.surface,
            content = {
                Column(
                    modifier = Modifier.padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each code gets its own line, in list order and spaced 8dp apart. An empty
                    // list leaves an empty padded card.
                    codes.forEach {
                        Text(text = it, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        )
        // onCopy takes no arguments, so the caller must already hold the codes it copies.
        CopyButton(
            text = stringResource(R.string.recovery_copy),
            onClick = onCopy,
        )
        OtpText(
            text = stringResource(R.string.recovery_hint),
        )
        // Its weight matches the earlier spacer, so the continue button sits at the bottom of the
        // full-size column.
        Spacer(modifier = Modifier.weight(1F))
        MainButton(
            text = stringResource(R.string.recovery_continue),
            onClick = onContinue,
        )
    }
}
