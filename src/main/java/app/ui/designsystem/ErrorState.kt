package app.ui.designsystem

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.R
import app.ui.buttons.textButton
import app.ui.chips.showVectorIcon

/**
 * A failed load in place of a list: the error icon in [errorColor], a title and a message, and a
 * retry button when [onRetry] or [onAction] is given ([onRetry] wins when both are).
 */
@Composable
fun renderErrorState(
    @DrawableRes imageIcon: Int = R.drawable.ic_error,
    @StringRes label: Int = R.string.error_state_title,
    @StringRes subLabel: Int = R.string.error_state_message,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    errorColor: Color = MaterialTheme.colorScheme.error,
    onRetry: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        showVectorIcon(imageIcon, modifier = Modifier.padding(6.dp), tint = errorColor)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(label),
            Modifier.padding(horizontal = 32.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(subLabel),
            Modifier
                .padding(top = 6.dp)
                .fillMaxWidth(0.82f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        val action = onRetry ?: onAction
        if (action != null) {
            textButton(
                text = stringResource(R.string.retry),
                onClick = action,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}
