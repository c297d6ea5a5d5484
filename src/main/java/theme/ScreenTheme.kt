package theme

import app.R

/** The window background of the app's standalone screens (drawn behind edge-to-edge content). */
object ScreenTheme {
    val background: Int = R.color.window_background
}
