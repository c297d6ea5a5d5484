package insets

import androidx.compose.foundation.layout.WindowInsetsSides

/** The sides of a screen's top edge: the top and both sides, not the bottom. */
val topInsetSides: WindowInsetsSides = WindowInsetsSides.Top + WindowInsetsSides.Horizontal
