/*
 * Places a badge either inside or top-right over a background colour.
 */
package files.ui

import androidx.compose.ui.graphics.Color

sealed interface BadgeAlignment {

    data object Inner : BadgeAlignment

    data class TopRight(val background: Color) : BadgeAlignment
}
