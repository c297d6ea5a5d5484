package app.forms.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import k0.E0_2
import k0.h0_2

@Composable
fun DividerBlockItem(modifier: Modifier = Modifier) {
    // Forwards the caller's modifier unchanged; only the color is chosen here.
    h0_2.a(
        modifier = modifier,
        color = E0_2.a.a().F())
}
