/*
 * Draws a horizontally scrolling row of chips followed by a query text field. Tapping anywhere on
 * the row focuses the field and shows the keyboard. Focus changes on the field set a local flag,
 * and an effect on that flag either shows the keyboard or clears focus.
 */
package app.ui.chips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.material.MaterialTheme
import app.ui.compose.HintedTextField
import androidx.compose.foundation.clickable

@Composable
fun <T> ChipsRow(
    items: Collection<T>,
    labelRes: Int,
    query: String,
    onQueryChange: (String) -> Unit,
    chip: @Composable (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // True while the text field holds focus.
    var selected by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the items change. With reverse scrolling,
    // position 0 is the row's end, where the text field sits, so the field comes back into view.
    LaunchedEffect(items) {
        scrollState.animateScrollTo(0)
    }

    // The clickable has no indication, so taps on the row's own space show no ripple. Scrolling is
    // reversed so the row starts scrolled to its end rather than its first chip.
    Row(
        modifier = modifier
            .background(MaterialTheme.colors.background)
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                },
            )
            .horizontalScroll(scrollState, reverseScrolling = true),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items.forEach { chip(it) }
        // onFocusChanged copies the field's focus into selected, which drives the effect below.
        HintedTextField(
            text = query,
            hint = stringResource(labelRes),
            onTextChange = onQueryChange,
            modifier = Modifier
                .widthIn(min = 64.dp)
                .padding(vertical = 16.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { selected = it.isFocused }
        )
    }

    // This also runs once on entry with selected false, clearing focus. Gaining focus shows the
    // keyboard even when focus arrives without a tap, and losing it clears focus through the
    // screen's focus manager.
    LaunchedEffect(selected) {
        if (selected) {
            keyboardController?.show()
        } else {
            focusManager.clearFocus()
        }
    }
}
