/*
 * Lets the user pick a light, dark or, on Android Q and later, follow-system night mode from radio
 * rows, and reports the choice only when OK is pressed. The dialog keeps a local selection seeded
 * from AppCompatDelegate's default night mode. Each row click overwrites that selection, OK closes
 * the dialog and passes the selection to onSelection, and Cancel only closes.
 */
package app.compose

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dialog.PrimaveraDialog
import app.phone.isAtLeastQ
import app.ui.buttons.DialogButton
import app.ui.buttons.RadioButton
import app.ui.modifiers.debouncedClickable
import settings.menu.MenuStrings

/**
 * One selectable row: the whole row takes the debounced click, so tapping either the label or the
 * radio changes the selection.
 */
@Composable
private fun ThemeItem(
    @StringRes id: Int,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .debouncedClickable(onClick = onClick)
            .fillMaxWidth(),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // A null onClick gives the radio button no click handling of its own, so taps are handled
        // by the row.
        RadioButton(
            selected = selected, onClick = null,
            modifier = Modifier.padding(start = 24.dp, top = 14.dp, end = 16.dp, bottom = 14.dp)
        )

        Text(
            stringResource(id),
            style = MaterialTheme.typography.bodyLarge ,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun ThemeSelectionDialog(
    onSelection: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Held with remember and no key, so the seed is read once each time the dialog enters
    // composition, and later changes to the default mode do not reset a pending choice.
    var selectedTheme by remember {
        mutableIntStateOf(
            when (val mode = AppCompatDelegate.getDefaultNightMode()) {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES -> mode
                else -> {
                    // Other modes fall back to following the system where that option is offered
                    if (isAtLeastQ()) {
                        -1
                    } else {
                        // Before Q, an unrecognised mode is kept as it is. It matches no row, so
                        // no radio shows as selected, and pressing OK passes it back unchanged.
                        mode
                    }
                }
            }
        )
    }
    val onOkListener = remember(onDismiss, onSelection) {
        {
            onDismiss()
            // selectedTheme is read when OK is clicked, not when the lambda was remembered, so the
            // latest row choice is sent even though the lambda is only rebuilt when the callbacks
            // change.
            onSelection(selectedTheme)
        }
    }
    // Cancel calls only onDismiss, so a changed selection is dropped and onSelection never runs.
    PrimaveraDialog(
        onDismiss, title = MenuStrings.themeDialogTitle,
        content = {
            DialogButton(textRes = MenuStrings.cancel, onClick = onDismiss)
            Spacer(Modifier.width(8.dp))
            DialogButton(textRes = MenuStrings.ok, onClick = onOkListener)
        },
        buttons = {
            ThemeItem(
                id = MenuStrings.themeLight,
                selected = selectedTheme == AppCompatDelegate.MODE_NIGHT_NO,
                onClick = remember { { selectedTheme = AppCompatDelegate.MODE_NIGHT_NO } }
            )
            ThemeItem(
                id = MenuStrings.themeDark,
                selected = selectedTheme == AppCompatDelegate.MODE_NIGHT_YES,
                onClick = remember { { selectedTheme = AppCompatDelegate.MODE_NIGHT_YES } }
            )
            if (isAtLeastQ()) {
                ThemeItem(
                    id = MenuStrings.themeSystem,
                    selected = selectedTheme == MODE_NIGHT_FOLLOW_SYSTEM,
                    onClick = remember {
                        {
                            selectedTheme = MODE_NIGHT_FOLLOW_SYSTEM
                        }
                    }
                )
            }
        }
    )

}
