package app.ui.compose

import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.R
import ui.theme.icon

/**
 * The defaults SimpleAppbar uses: the back arrow as navigation icon, the theme's icon colour for
 * its navigation and action icons, and the top and side insets (status bar, cutout) it pads by.
 */
val defaultAppbarIcon: Int = R.drawable.ic_arrow_back

val appbarInsetSides: WindowInsetsSides = WindowInsetsSides.Top + WindowInsetsSides.Horizontal

@Composable
fun ColorScheme.appbarContentColor(): Color = icon

