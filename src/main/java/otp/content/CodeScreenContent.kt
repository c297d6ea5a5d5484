/*
 * Draws the one-time-code entry step: a title, explanatory text, a single-line code field and a
 * continue button, stacked in a scrollable column. The field holds no state of its own. It shows
 * whatever code the caller passes in and reports every edit through onCode, and the caller must
 * feed the new value back for the field to change. The field is marked as an error whenever
 * errorMessage is non-null. Once the content first enters composition, a delayed effect moves
 * focus into the field.
 */
package otp.content

import account.settings.R
import account.settings.components.MainButton
import account.settings.components.OtpText
import account.settings.components.OtpTitle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import app.ui.chips.showVectorIcon

@Composable
fun CodeScreenContent(
    code: String,
    onCode: (String) -> Unit,
    errorMessage: String?,
    onContinue: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }

    // Vertical scrolling plus IME inset padding keep the field and button reachable while the soft
    // keyboard is open.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).windowInsetsPadding(WindowInsets.ime),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OtpTitle(stringResource(R.string.otp_code_title))

        OtpText(stringResource(R.string.otp_code_text))

        // The focusRequester attached here is the one the launched effect below calls, so this
        // modifier must stay on the field.
        OutlinedTextField(
            value = code,
            onValueChange = onCode,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().focusRequester(focusRequester),
            label = { Text(stringResource(R.string.otp_code_label)) },
            trailingIcon = {
                IconButton(onClick = { onCode("") }) {
                    // Clearing sends an empty string through onCode, the same path as typing, so
                    // the caller's state is what empties the field.
                    showVectorIcon(R.drawable.ic_clear)
                }
            },
            supportingText = {
                Text(errorMessage.orEmpty())
            },
            isError = errorMessage != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
        )

        Spacer(modifier = Modifier.weight(1f))

        // onContinue takes no arguments, so the caller reads the code from its own state and does
        // any checking there.
        MainButton(stringResource(R.string.otp_continue), onContinue)
    }

    // Give the screen a moment to settle before focusing the code field.
    LaunchedEffect(Unit) {
        // The Unit key means this runs once per entry into composition, not on every recomposition
        // caused by typing.
        delay(200)
        focusRequester.requestFocus()
    }
}
