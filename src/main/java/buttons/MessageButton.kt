/*
 * Draws one message button as a cell in a row. A box at least 32 dp tall holds a tooltip anchor
 * whose content is the shared Button and whose tooltip repeats the button's text in inverse
 * colors. The text color, enabled flag and shimmer all come from the MessageButton variant and its
 * lock flag. Clicks go straight to onClick.
 */
package buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.message.buttons.MessageButton
import app.ui.modifiers.shimmerEffect
import ui.Button

/**
 * The RowScope receiver is what makes weight available, so this can only be called inside a Row.
 */
@Composable
fun RowScope.MessageButton(data: MessageButton, onClick: () -> Unit) {
    // a locked action button is disabled and shimmers
    val isLocked = data is MessageButton.ActionButton && data.isLocked
    val colors = MaterialTheme.colorScheme

    // link buttons use a different text color
    val textColor = if (data is MessageButton.LinkButton)
        colors.primary
    else colors.onSurface
    val body = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center)

    // With weight(1f) on every button, sibling buttons split the row evenly, so three buttons each
    // take a third of the width.
    Box(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .weight(1f),
        contentAlignment = Alignment.Center
    ) {
        // remember keeps one TooltipState across recompositions, so the tooltip's shown or hidden
        // state is not reset on each redraw.
        val tooltipState = remember { TooltipState() }
        // The position provider places the tooltip 6 dp from the button.
        TooltipBox(
            positionProvider = TooltipDefaults
                .rememberPlainTooltipPositionProvider(6.dp),
            tooltip = {
                PlainTooltip(
                    shape = RoundedCornerShape(4.dp),
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                    containerColor = MaterialTheme.colorScheme.inverseSurface
                ) {
                    Text(
                        text = data.text,
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            state = tooltipState,
            modifier = Modifier.background(colors.surfaceVariant)
        ) {
            // One shape object is passed to both the shimmer and the Button, so both use the same
            // rounded outline.
            val buttonShape = RoundedCornerShape(4.dp)
            Button(
                text = data.text,
                style = body,
                textColor = textColor,
                modifier = Modifier
                    .shimmerEffect(isLocked, buttonShape)
                    .fillMaxWidth(),
                enabled = !isLocked,
                contentPadding = PaddingValues(8.dp),
                shape = buttonShape,
                onClick = onClick
            )
        }
    }
}
