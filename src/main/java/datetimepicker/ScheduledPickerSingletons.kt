/*
 * Holds two fixed Compose lambdas: content draws the toast icon tinted with the theme's
 * onSurfaceVariant colour, and the private themedPreview draws a FakeInputField with a hard-coded
 * time, the title as placeholder, time-zone supporting text and a click handler that does nothing.
 */
package datetimepicker

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.chips.VectorIcon
import androidx.compose.material3.MaterialTheme
import resources.PickerIcons
import resources.ScheduledPickerStrings

internal object ScheduledPickerSingletons {
    val content: @Composable () -> Unit = {
        VectorIcon(
            PickerIcons.toast,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    private val themedPreview: @Composable ColumnScope.() -> Unit = {
        FakeInputField(
            placeholder = stringResource(ScheduledPickerStrings.title),
            value = "13:30",
            supportingText = stringResource(
                ScheduledPickerStrings.tzMsk,
                "(UTC+03:00) Москва, Санкт-Петербург"
            ),
            onClick = {},
        )
    }
}
