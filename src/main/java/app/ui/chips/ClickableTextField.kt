/*
 * Turns a read-only, single-line Material text field into a button: a tap gives it focus, and the
 * focus change is turned into a call to onClick. The field shows the caller's value but never
 * edits it, and the soft keyboard is not shown on focus.
 */
package app.ui.chips

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ClickableTextField(
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false
) {
    val focusManager = LocalFocusManager.current
    // The scope is cancelled when this composable leaves the composition, so a pending click is
    // dropped if the field goes away before the delay ends.
    val coroutineScope = rememberCoroutineScope()
    TextField(
        value = value,
        onValueChange = {},
        modifier = modifier
            .onFocusChanged {
                // Gaining focus acts as a click; focus is then dropped so the next tap fires again.
                if (it.isFocused) coroutineScope.launch {
                    // onClick runs 150 ms after focus is gained, and focus is cleared 100 ms after
                    // that, about 250 ms in all.
                    delay(150)
                    onClick()
                    delay(100)
                    // Clearing focus calls onFocusChanged again, but isFocused is then false, so
                    // no second launch starts.
                    focusManager.clearFocus(true)
                }
            },
        enabled = enabled,
        readOnly = true,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
        singleLine = true
    )
}
