/*
 * Holds one shared ripple configuration with low alphas for each interaction state and an
 * unspecified color, so the ripple keeps its default color; getDefaultTheme returns it.
 */
package app.compose.utils

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RippleConfiguration
import androidx.compose.ui.graphics.Color

private val defaultDimensions = RippleAlpha(
	draggedAlpha = 0.05f,
	focusedAlpha = 0.06f,
	hoveredAlpha = 0.02f,
	pressedAlpha = 0.08f
)

@OptIn(ExperimentalMaterial3Api::class)
private val defaultTheme = RippleConfiguration(
	color = Color.Unspecified,
	rippleAlpha = defaultDimensions
)

@OptIn(ExperimentalMaterial3Api::class)
fun getDefaultTheme(): RippleConfiguration = defaultTheme
