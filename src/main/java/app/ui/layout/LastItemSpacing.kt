package app.ui.layout

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Space below the last item of a list, so its shadow and the end of the list stay visible.
 */
fun Modifier.lastItemSpacing(): Modifier = padding(bottom = 8.dp)
