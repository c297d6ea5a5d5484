package others.screen

import actions2.SnackbarAction
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.compose.AwakeNotificationsDialog
import app.compose.ThemeSelectionDialog
import app.dialog.DialogVisibility
import app.timezone.TimeZoneDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import settings.menu.TimeZoneStrings

/**
 * Shows an [AwakeNotificationsDialog] if [show] is true.
 *
 * @param show state indicating if the dialog is shown.
 * @param onDismiss callback handed to the dialog.
 */
@Composable
internal fun maybeShowAwakeNotificationsDialog(
    show: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    if (!show.value) return

    // Launching settings calls onDismiss only; show is cleared solely by a dismiss request.
    AwakeNotificationsDialog(
        onAwake = onDismiss,
        onDismiss = { hideAwakeNotificationsDialog(show) },
    )
}

/**
 * Hides the [AwakeNotificationsDialog] if it is showing.
 *
 * @param show state indicating if the dialog is shown.
 */
private fun hideAwakeNotificationsDialog(show: MutableState<Boolean>) {
    show.value = false
}

/**
 * Shows a [SnackbarAction] if [maybeSnackbarAction] has an action to show.
 * [maybeSnackbarAction] will be set to null in order to prevent the action from showing again.
 *
 * @param maybeSnackbarAction optional [SnackbarAction] that will be shown in a Snackbar.
 * @param snackbarHostState will be used to show the [SnackbarAction].
 */
@Composable
internal fun maybeShowSnackbar(
    maybeSnackbarAction: MutableState<SnackbarAction?>,
    snackbarHostState: SnackbarHostState,
) {
    // Resolved during composition because LocalContext can only be read here. It is null when no
    // action is pending.
    val message = maybeSnackbarAction.value?.getMessage(LocalContext.current)

    // Keyed on message, so the effect restarts only when the text changes. showSnackbar suspends
    // until the snackbar is dismissed, so the state is cleared afterwards. If the key changes
    // first, the coroutine is cancelled and the clearing is skipped.
    LaunchedEffect(snackbarHostState, message) {
        if (message != null) {
            snackbarHostState.showSnackbar(message)

            // Set the snackbar action value to null so it will show only once.
            maybeSnackbarAction.value = null
        }
    }
}

/**
 * Shows a ThemeSelectionDialog while show is true. The chosen Int goes to onSelect, and dismissing
 * clears show.
 */
@Composable
internal fun maybeShowThemeDialog(
    show: MutableState<Boolean>,
    onSelect: (Int) -> Unit,
) {
    if(!show.value) return

    ThemeSelectionDialog(
        onSelection = onSelect,
        onDismiss = {hideThemeDialog(show)},
    )
}

/**
 * Hides the [ThemeSelectionDialog]
 */
private fun hideThemeDialog(show: MutableState<Boolean>){
    show.value = false
}

/**
 * Show the [TimeZoneDialog] box if the [dialogState] indicates it should be showing.
 *
 * @param dialogState state that tells whether the TimeZoneDialog should be displayed.
 * @param snackbarHostState used to display a snackbar message after the [TimeZoneDialog] is closed
 * @param onDismiss runs when the dialog closes
 */
@Composable
fun maybeShowTimeZoneDialog(
    dialogState: DialogVisibility,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit,
) {

    // Captured now because the dismiss callback runs outside composition, where LocalContext
    // cannot be read.
    val context = LocalContext.current
    // Scope follows this composable, so a pending snackbar is cancelled if it leaves composition.
    val coroutineScope = rememberCoroutineScope()

    TimeZoneDialog(
        dialogState = dialogState,
        onDismiss = { changed: Boolean? ->
            onTimeZoneDialogResult(onDismiss, coroutineScope, snackbarHostState, context, changed)
        },
    )
}

/**
 * Listener that runs when the TimeZoneDialog is dismissed
 * Shows a snackbar message if the dialog returned a result.
 *
 * @param onDismiss the passed in dismiss callback from the parent screen
 * @param coroutineScope to run the snackbar message show operation
 * @param snackbarHostState used to display a snackbar message after the [TimeZoneDialog] is closed
 * @param context passed to [Context.getString] to get the text of the snackbar message
 * @param changed true if the time zone was changed before the dialog closed
 */
private fun onTimeZoneDialogResult(
    onDismiss: () -> Unit,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    changed: Boolean?,
) {
    onDismiss()
    // onDismiss always runs first. A null result closes the dialog with no snackbar.
    changed ?: return
    coroutineScope.launch {
        snackbarHostState.showSnackbar(
            context.getString(
                if (changed) TimeZoneStrings.timeZoneChanged else TimeZoneStrings.timeZoneUnchanged
            )
        )
    }
}
