/*
 * Shows a QR code built from secretUrl together with the plain secret, so the user can scan or
 * copy it. The continue button moves on via a callback. The caller owns both strings and both
 * callbacks, and the screen only draws them. The layout matches the recovery-code screen, but this
 * column can scroll vertically.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.account.R
import qrcode.QRCode
import qrcode.QRCodeStandard

@Composable
fun SecretScreenContent(
    secretUrl: String,
    secret: String,
    onContinue: () -> Unit,
    onCopy: () -> Unit,
) {
    // Vertical scrolling keeps the fixed-width card and the buttons reachable when they are taller
    // than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OtpTitle(
            text = stringResource(R.string.secret_title),
        )
        OtpText(
            text = stringResource(R.string.secret_description),
        )
        Spacer(modifier = Modifier.weight(1F))
        // The 248dp width and white background are fixed and do not follow the theme, unlike the
        // recovery card's surface colour.
        OtpCard(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .width(248.dp),
            color = Color.White,
            content = {
                QRCode(
                    text = secretUrl,
                    modifier = Modifier
                        .padding(20.dp)
                        .fillMaxSize(),
                    standard = QRCodeStandard.Circle,
                )
            }
        )
        // The button's label is the secret itself. What gets copied is up to the caller's onCopy.
        CopyButton(
            text = secret,
            onClick = onCopy,
        )
        Spacer(modifier = Modifier.weight(1F))
        MainButton(
            text = stringResource(R.string.secret_continue),
            onClick = onContinue,
        )
    }
}
