/*
 * Wraps the Material3 IconButton so callers pass an icon id, drawn by VectorIcon with its own
 * modifier, description and tint.
 */
package app.compose.utils

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.ui.chips.VectorIcon

@Composable
fun IconButton(
	icon: Int,
	onClick: () -> Unit,
	contentDescription: String? = null,
	modifier: Modifier = Modifier,
	iconModifier: Modifier = Modifier,
	tint: Color = LocalContentColor.current
) {
	// The call is fully qualified so that it reaches the Material3 composable rather than this
	// same-named function.
	androidx.compose.material3.IconButton(
		onClick = onClick,
		modifier = modifier,
		content = {
			VectorIcon(
				icon,
				contentDescription,
				iconModifier,
				tint
			)
		})
}
