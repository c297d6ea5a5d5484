package app.ui.insets

import androidx.compose.foundation.layout.WindowInsetsSides
import app.ui.compose.appbarInsetSides

/** The sides of the system bars and cutout a top toolbar keeps clear of: the app bar's. */
fun toolbarInsetSides(): WindowInsetsSides = appbarInsetSides
