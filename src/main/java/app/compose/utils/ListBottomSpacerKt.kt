/*
 * Gives lists room at the bottom: a Spacer as tall as the bottom insets, a fixed bottom padding,
 * and an empty WindowInsets value.
 */
package app.compose.utils

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * These are short aliases for WindowInsetsSides; start and top stay private to this file.
 */
private val start: WindowInsetsSides = WindowInsetsSides.Start

private val top: WindowInsetsSides = WindowInsetsSides.Top

val end: WindowInsetsSides = WindowInsetsSides.End

val bottom: WindowInsetsSides = WindowInsetsSides.Bottom

@Composable
fun ListBottomSpacer(
	extraHeight: Dp = 0.dp,
	insets: WindowInsets = WindowInsets.navigationBars.union(WindowInsets.ime),
) {
	// Only the bottom edge of the insets counts, and union takes the larger side. For example, a
	// 24dp navigation bar with the keyboard hidden and extraHeight 16dp gives 40dp.
	val height = insets.asPaddingValues().calculateBottomPadding() + extraHeight
	Spacer(modifier = Modifier.height(height))
}

/**
 * The last row of a list keeps this space below it, as the lists' content insets do (8dp).
 */
fun Modifier.listBottomSpacer(): Modifier = padding(bottom = 8.dp)

val WindowInsets.Companion.none: WindowInsets
	@Composable get() {
		val modifier = WindowInsets.systemBars
		// Subtracting the system bars from themselves leaves zero on every side.
		return modifier.exclude(modifier)
	}
