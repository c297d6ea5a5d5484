package app.ui.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * The block of a bar's title and subtitle: read out as one heading.
 */
fun Modifier.titleContainer(): Modifier = semantics(mergeDescendants = true) { heading() }
