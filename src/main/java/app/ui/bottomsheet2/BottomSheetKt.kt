/*
 * Wraps the Material 3 ModalBottomSheet in a composable driven by a BottomSheetState, adding an
 * optional title row, a faded drag handle and styling of the sheet window's system bars. The sheet
 * is composed only while the state reads Expanded, and a dismiss request sets it to Hidden once
 * the confirm callback agrees. rememberBottomSheetState builds that state around a remembered
 * ModalBottomSheet state and a coroutine scope, and a saver lets it be saved and restored with the
 * UI.
 */
package app.ui.bottomsheet2

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import app.extensions.android.WindowFinder
import android.app.Activity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheet(
    state: BottomSheetState,
    title: String? = null,
    onDismissed: () -> Unit = {},
    dragHandle: @Composable () -> Unit = { DragHandle() },
    confirm: () -> Boolean = { true },
    rounded: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The sheet is only shown while expanded; its own window's system bars are styled inside
    if (state.currentValue == BottomSheetValue.Expanded) {
        val context = LocalContext.current
        // When the context is not an Activity, window stays null and the search below accepts the first
        // window found.
        val activity = context as? Activity
        // Keyed on the activity so the Window lookup reruns only when the hosting Activity
        // changes; this is the window the sheet-window search below skips.
        val window = remember(activity) { activity?.window }

        ModalBottomSheet(
            onDismissRequest = {
                if (confirm()) {
                    // Hidden is written before onDismissed runs, so the callback already sees the
                    // hidden state, and the next recomposition drops the sheet from composition.
                    state.currentValue = BottomSheetValue.Hidden
                    onDismissed()
                }
            },
            sheetState = state.sheetState,
            shape = remember(rounded) {
                if (rounded) {
                    RoundedCornerShape(
                        topStart = 28.dp,
                        topEnd = 28.dp,
                    )
                } else {
                    RectangleShape
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            scrimColor = MaterialTheme.colorScheme.scrim,
            dragHandle = dragHandle
        ) {
            // With a null title no header row is emitted and content begins right under the drag
            // handle.
            title?.let {
                // The row is fixed at 56dp tall, and wrapContentHeight centres the text vertically
                // inside it.
                Text(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .wrapContentHeight(Alignment.CenterVertically),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge
                )
            }

            val isNightMode = isSystemInDarkTheme()
            // The search reruns whenever currentValue changes and takes the first window other
            // than the activity's.
            val sheetWindow = remember(state.currentValue) {
                // Obtain bottom sheet window
                WindowFinder.findWindows().firstOrNull {
                    it != window // Make sure is not the activity window
                }
            }

            // Keyed on the window's hash code so a controller is made again only for a different
            // window; with no window found the controller is null and the status bar is left
            // untouched.
            val insetsController = remember(sheetWindow.hashCode()) {
                sheetWindow?.let { WindowCompat.getInsetsController(it, it.decorView) }
            }

            // Read here during composition because ContainerColor is a composable getter and
            // cannot be read inside SideEffect.
            val backgroundColor = BottomSheetDefaults.ContainerColor

            // SideEffect runs after every successful composition, so the bar styling is reapplied
            // if the theme changes while the sheet is open.
            SideEffect {
                // In dark theme isNightMode is true, so this becomes false and the status bar
                // icons are drawn light.
                insetsController?.isAppearanceLightStatusBars = !isNightMode

                // Update navigation bar color for api below 26
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // navigationBarColor takes effect only when the window draws system bar
                    // backgrounds, which is why that flag is added before the colour is set.
                    sheetWindow?.let { targetWindow ->
                        targetWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        @Suppress("DEPRECATION")
                        targetWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        @Suppress("DEPRECATION")
                        targetWindow.navigationBarColor = backgroundColor.toArgb()
                    }
                }
            }

            // Content is laid out in the sheet's column, below the title row when one is shown.
            content()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DragHandle() {
    // A 32dp by 4dp bar in onSurface at 40 percent opacity, padded 16dp on every side.
    BottomSheetDefaults.DragHandle(
        modifier = Modifier
            .alpha(0.4f)
            .padding(16.dp),
        width = 32.dp,
        height = 4.dp,
        color = MaterialTheme.colorScheme.onSurface
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberBottomSheetState(
    initialValue: BottomSheetValue = BottomSheetValue.Hidden
): BottomSheetState {
    val coroutineScope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState()
    // A change to initialValue or coroutineScope discards the saved value and reruns init; the
    // saver gets the same sheetState and scope that init uses.
    return rememberSaveable(
        initialValue, coroutineScope,
        saver = BottomSheetState.saver(sheetState, coroutineScope),
        init = { BottomSheetState(initialValue, sheetState, coroutineScope) }
    )
}
