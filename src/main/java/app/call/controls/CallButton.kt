/*
 * Draws a round call-control icon with a one-line label underneath. Background and tint animate
 * toward new colors instead of jumping. Taps go through debouncedClickable and launch the suspend
 * onClick in a scope owned by this composable, so pending work is cancelled when the button leaves
 * composition.
 */
package app.call.controls

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.debouncedClickable
import kotlinx.coroutines.launch

@Composable
internal fun CallButton(
    @DrawableRes icon: Int,
    text: String,
    tintColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: suspend () -> Unit
) {
    // Reading these animated values below makes the icon recompose on each animation frame.
    val backgroundColorState = animateColorAsState(backgroundColor)
    val iconColorState = animateColorAsState(tintColor)
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The background and click area come before the 16 dp padding, so both cover the icon plus
        // its padding. The unbounded 28 dp ripple may draw beyond that circle.
        showVectorIcon(
            iconRes = icon,
            modifier = Modifier
                .background(
                    color = backgroundColorState.value,
                    shape = CircleShape
                )
                .debouncedClickable(
                    indication = ripple(
                        bounded = false,
                        radius = 28.dp
                    )
                ) { scope.launch { onClick.invoke() } }
                .padding(16.dp),
            tint = iconColorState.value,
        )

        // With maxLines set to 1, a label that is too long is clipped instead of wrapping.
        Text(
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            text = text
        )
    }
}
