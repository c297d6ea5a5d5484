/*
 * Draws a full-width placeholder: a tinted icon, a title, a description and an optional text
 * button stacked in one centered column on a background color. Text comes from resource ids that
 * are resolved during composition, so callers pass ids rather than strings.
 */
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
import app.ui.chips.showVectorIcon
import app.ui.buttons.textButton

/**
 * The caller's modifier comes before the width and background in the chain, so any padding the
 * caller adds sits outside the colored area.
 */
@Composable
fun EmptyState(
    @DrawableRes icon: Int,
    @StringRes title: Int,
    @StringRes description: Int,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    actionLabel: Int? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Vertical centering only shows when the column is given more height than its content, for
    // example through the caller's modifier.
    Column(
        modifier
            .fillMaxWidth()
            .background(containerColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        showVectorIcon(
            icon,
            modifier = Modifier.padding(6.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
        // Fixed 16 dp gap between the icon and the title.
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(title),
            Modifier.padding(horizontal = 32.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        // The description takes 82 percent of the column width, so on a 400 dp wide column its
        // centered lines wrap within about 328 dp.
        Text(
            stringResource(description),
            Modifier
                .padding(top = 6.dp)
                .fillMaxWidth(0.82f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The action button is shown only when both a label and a handler are given
        if (actionLabel != null && onAction != null) {
            // actionLabel is resolved as a string resource id, though the parameter has no
            // resource annotation.
            textButton(
                text = stringResource(actionLabel),
                onClick = onAction,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}
