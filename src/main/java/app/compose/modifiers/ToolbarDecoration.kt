package app.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/** The shadow a toolbar casts over the content below it. */
fun Modifier.toolbarDecoration(): Modifier = shadow(2.dp)
