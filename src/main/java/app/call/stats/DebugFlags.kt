/*
 * Provides a composition-wide debug switch whose default is false.
 */
package app.call.stats

import androidx.compose.runtime.staticCompositionLocalOf

val DebugEnabled = staticCompositionLocalOf { computeDefaultDebugEnabled() }

private fun computeDefaultDebugEnabled(): Boolean {
    return false
}
