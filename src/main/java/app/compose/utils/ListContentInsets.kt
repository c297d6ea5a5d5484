package app.compose.utils

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.dp

/** The space a paged list keeps above its first and below its last row, on top of the system bars. */
val listContentInsets: WindowInsets = WindowInsets(top = 8.dp, bottom = 8.dp)
