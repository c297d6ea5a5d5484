package app.compose.utils

import I.c
import I.d
import I.f
import I.h
import I.i
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val start: WindowInsetsSides = WindowInsetsSides.f()

private val top: WindowInsetsSides = WindowInsetsSides.h()

val end: WindowInsetsSides = WindowInsetsSides.i()

val bottom: WindowInsetsSides = WindowInsetsSides.e()

@Composable
fun ListBottomSpacer(
	extraHeight: Dp = 0.dp,
	insets: WindowInsets = WindowInsets.d.h(WindowInsets.c),
) {
	// The height is the bottom inset plus extraHeight. For example, a 24.dp inset with 16.dp extra
	// gives 40.dp. With no inset and the default extraHeight, the spacer is zero.
	val height = insets.asPaddingValues().calculateBottomPadding() + extraHeight
	Spacer(modifier = Modifier.height(height))
}

val WindowInsets.Companion.none: WindowInsets
	@Composable get() {
		val modifier = WindowInsets.i
		return modifier.f(modifier)
	}
