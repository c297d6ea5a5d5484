/*
 * Composition local for a user id; reading it where no value is provided throws.
 */
package components.search

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val userIdLocal: ProvidableCompositionLocal<Long> = staticCompositionLocalOf {
    error("Id not set")
}
