/*
 * Switches the hosting activity between portrait with visible system bars and full screen with
 * free orientation and hidden bars. It applies the state it is given each time it composes, and
 * does nothing when no activity can be found.
 */
package app.calls.utils

import android.content.pm.ActivityInfo
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.extensions.android.findAppCompatActivity

@Composable
internal fun SetActivityFullScreen(fullScreen: Boolean) {
    // When LocalActivity is null, it searches the context chain for an AppCompatActivity instead.
    val currentActivity = LocalActivity.current
        ?: LocalContext.current.findAppCompatActivity() ?: return

    currentActivity.requestedOrientation = if (!fullScreen) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    val controller = WindowCompat.getInsetsController(
        currentActivity.window,
        currentActivity.window.decorView
    )
    if (!fullScreen) {
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        controller.show(WindowInsetsCompat.Type.systemBars())
        controller.show(WindowInsetsCompat.Type.navigationBars())
    } else {
        // The hidden bars can be shown briefly with a swipe and then hide again, without leaving
        // full screen.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
