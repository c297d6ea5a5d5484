/*
 * Shows a time zone picker dialog, but only while the visibility is Expanded. It gets a
 * TimeZoneViewModel from Koin, shows the view model's state, and passes the two button clicks to
 * it. Each CloseDialog action the view model emits becomes an onDismiss call. The list area fades
 * between states through ZoneListContent, and TimeZoneItem draws each row.
 */
package app.timezone

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dialog.state.DialogResult
import app.ui.buttons.RadioButton
import app.ui.buttons.textButton
import app.ui.modifiers.debouncedClickable
import app.dialog.DialogVisibility
import app.dialog.PrimaveraDialog
import com.belbero.model.user.timezone.TimeZone
import org.koin.compose.koinInject
import settings.menu.MenuLabels

@Composable
fun TimeZoneDialog(
    dialogState: DialogVisibility,
    onDismiss: (Boolean?) -> Unit
) {
    // In any other visibility nothing below is composed, so leaving Expanded disposes the effects
    // below, including the destroy call.
    if (dialogState is DialogVisibility.Expanded) {
        val viewModel = koinInject<TimeZoneViewModel>()
        // Calls destroy when this branch leaves composition. Because the effect is keyed on the
        // instance, if a different instance is injected, the old one is destroyed first.
        DisposableEffect(viewModel) { onDispose { viewModel.destroy() } }

        // collectAsState with no initial value reads the StateFlow's current value, so the first
        // frame already has real state and each new emission recomposes the dialog.
        val state by viewModel.state.collectAsState()

        // Keyed on Unit, so the collector starts once each time the dialog expands and is
        // cancelled when it collapses. CloseDialog passes its isSuccess flag, while a system
        // dismissal passes null, so the caller can tell three outcomes apart.
        LaunchedEffect(Unit) {
            viewModel.uiActionFlow.collect { effect ->
                when (effect) {
                    is DialogResult.CloseDialog -> onDismiss(effect.isSuccess)
                }
            }
        }

        // The list area is fixed at 362dp so the dialog keeps its size across states. contentKey
        // uses the state's class, so the fade runs only when the state changes kind (for example,
        // to Normal), not when the selection changes inside Normal.
        PrimaveraDialog(
            onDismissRequest = { onDismiss(null) },
            title = MenuLabels.timeZoneDialogTitle,
            primaryButtons = {
                textButton(
                    label = MenuLabels.clearErrorLabel,
                    onClick = { viewModel.clearError() }
                )
                textButton(
                    label = MenuLabels.confirmSelectionLabel,
                    onClick = { viewModel.confirmSelection() }
                )
            },
            content = {
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                AnimatedContent(
                    targetState = state,
                    modifier = Modifier.height(362.dp),
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    },
                    contentKey = { it::class },
                    label = "time_zones_list"
                ) { targetState ->
                    with(ZoneListContent(viewModel)) { renderContent(targetState) }
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
        )
    }
}

@Composable
fun TimeZoneItem(
    timeZone: TimeZone,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // debouncedClickable comes before padding, so the padded area is also tappable and the whole
    // row is the touch target.
    Row(
        modifier = modifier
            .debouncedClickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 7.5.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick leaves the radio button with no click handling of its own, so taps reach
        // the row's handler.
        RadioButton(
            selected = selected,
            onClick = null
        )
        // The 15dp spacer plus the label's 8dp start padding puts 23dp between the radio button
        // and the text.
        Spacer(Modifier.width(15.dp))
        Text(
            text = timeZone.label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
