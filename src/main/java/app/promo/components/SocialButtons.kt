/*
 * Shows a column of three outlined social login buttons that fades in and expands downward when
 * visible becomes true. Each button forwards its tap to the matching callback passed to
 * SocialButtons.
 */
package app.promo.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import promo.SocialIcons
import app.animation.AnimationSpecs
import app.ui.chips.showVectorIcon

@Composable
private fun SocialButton(icon: Int, onClick: () -> Unit) {
    // Every social button gets a fixed 48dp height and a 1dp border in the theme's outline color
    // with 8dp rounded corners, so all three share one look.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .height(48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
    ) {
        showVectorIcon(icon, tint = Color.Unspecified)
    }
}

@Composable
fun SocialButtons(
    visible: Boolean,
    onVk: () -> Unit,
    onMail: () -> Unit,
    onYandex: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The enter transition combines a fade with a vertical expansion from the top, and clip =
    // false lets content draw outside the growing bounds. The caller's modifier applies to this
    // animated container, not to the inner column.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) + expandVertically(
            animationSpec = AnimationSpecs.sizeSpec,
            expandFrom = Alignment.Top,
            clip = false
        )
    ) {
        // Padding leaves no top inset. Buttons are spaced 8dp apart, stacked from the top and
        // centered horizontally.
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Call order sets the on-screen order: VK first, then Mail, then Yandex.
            SocialButton(SocialIcons.VK, onVk)
            SocialButton(SocialIcons.MAIL, onMail)
            SocialButton(SocialIcons.YANDEX, onYandex)
        }
    }
}
