package ui.insets

import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.plus

/** The sides of the system bars a list under a toolbar keeps clear of: left, right and bottom. */
fun listInsetSides(): WindowInsetsSides = WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
