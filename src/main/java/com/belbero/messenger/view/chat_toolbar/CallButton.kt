/*
 * Draws the toolbar's call button as a rounded pill with a phone icon and, during a call, the
 * participant count after it. The icon tint, the counter color and the background are all animated
 * from callInProgress, so the pill fills with the primary color during a call and is transparent
 * otherwise. One interaction source is passed to both pressEffect and clickable, and the ripple is
 * turned off, so pressEffect handles all press feedback.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import effects.pressEffect
import androidx.compose.foundation.clickable
import app.ui.chips.VectorIcon
import resources.Drawables
import theme.callCounter
import theme.inactiveContent

@Composable
fun CallButton(
    callInProgress: Boolean,
    amountInCall: Int?,
    onClick: () -> Unit,
) {
    // Used as the tint for both the icon and the counter, and animateColorAsState fades between
    // the two colors whenever callInProgress changes.
    val textColor by animateColorAsState(
        if (callInProgress) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.inactiveContent(),
    )
    val backColor by animateColorAsState(
        if (callInProgress) MaterialTheme.colorScheme.primary else Color.Transparent,
    )
    val noRippleInteraction = remember { MutableInteractionSource() }
    // Remembered so recompositions reuse the same shape, which pressEffect, clip and background
    // all take so they share one outline.
    val shape = remember { RoundedCornerShape(16.dp) }
    // The order matters: clip comes before background and clickable so the fill and the touch area
    // stay inside the rounded shape, and padding comes last so it sits inside the pill.
    val paddingModifier =
        Modifier
            .pressEffect(noRippleInteraction, shape, callInProgress)
            .clip(shape)
            .background(backColor, shape)
            .clickable(interactionSource = noRippleInteraction, indication = null) { onClick() }
            .padding(8.dp, 6.dp)
    Row(
        modifier = paddingModifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VectorIcon(Drawables.callIcon, tint = textColor)
        // The participant count is shown only while a call is running
        AnimatedContent(callInProgress to amountInCall) { (isEnabled, value) ->
            if (isEnabled && value != null && value > 0) {
                // For example, (true, 3) shows "3", while (true, 0), (true, null) or any pair with
                // false shows only the icon; because the whole pair is the target state, a count
                // change during a call also animates.
                Text(
                    text = value.toString(),
                    modifier = Modifier.padding(start = 4.dp),
                    color = textColor,
                    style = MaterialTheme.typography.callCounter(),
                )
            }
        }
    }
}
