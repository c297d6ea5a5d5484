/*
 * Draws a paging error row inside a lazy list: a message in the theme's error colour, followed by
 * a retry text button only when a retry callback is supplied. The row animates its placement and
 * change within the list, like the loading row.
 */
package ui.components.paging

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.buttons.textButton
import app.ui.compose.R

@Composable
fun LazyItemScope.ErrorItem(
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its settings apply outside the animation, padding and
    // full width added here; the row has a wider left inset than right and no bottom padding.
    Row(
        modifier = modifier
            .animateItem()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 0.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.error_message),
            style = MaterialTheme.typography.body1,
            color = MaterialTheme.colors.error
        )
        // With a null onRetry the row holds only the message, which suits errors that cannot be
        // retried.
        onRetry?.let {
            textButton(
                text = stringResource(R.string.retry),
                onClick = it
            )
        }
    }
}
