package ui.animation

import androidx.compose.animation.n_2
import composition.ProvidableCompositionLocal
import composition.compositionLocalOf

/**
 * Composition local holding the current [n_2], `null` by default.
 */
val defaultTransition: ProvidableCompositionLocal<n_2?> = compositionLocalOf { null }
