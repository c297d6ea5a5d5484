/*
 * Adds two PaddingValues side by side.
 */
package app.compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection

@Composable
operator fun PaddingValues.plus(other: PaddingValues): PaddingValues {
	// Start and end must first be resolved for the current layout direction, which is why the
	// operator is composable. For example, start 8dp plus start 4dp gives start 12dp in either
	// direction.
	val layoutDirection = LocalLayoutDirection.current
	return PaddingValues(
		start = this.calculateStartPadding(layoutDirection)
				+ other.calculateStartPadding(layoutDirection),
		top = this.calculateTopPadding() + other.calculateTopPadding(),
		end = this.calculateEndPadding(layoutDirection)
				+ other.calculateEndPadding(layoutDirection),
		bottom = this.calculateBottomPadding() + other.calculateBottomPadding(),
	)
}
