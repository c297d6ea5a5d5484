package datetimepicker

import I.u_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.stringResource
import app.ui.chips.VectorIcon
import k0.E0_2
import resources.PickerIcons
import resources.ScheduledPickerStrings

internal object ScheduledPickerSingletons {
    /**
     * The tint is resolved inside the composable, since currentComposer is only available during
     * composition.
     */
    val content: @Composable () -> Unit = {
        VectorIcon(
            PickerIcons.toast,
            tint = E0_2.a.a(currentComposer, E0_2.b).C(),
        )
    }

    /**
     * Fixed sample texts: the time and the zone are literals, not current values.
     */
    private val themedPreview: @Composable u_2.() -> Unit = {
        FakeInputField(
            leadingText = stringResource(ScheduledPickerStrings.title),
            actionText = "13:30",
            subtext = stringResource(
                ScheduledPickerStrings.tzMsk,
                "(UTC+03:00) Москва, Санкт-Петербург"
            ),
            action = {},
        )
    }
}
