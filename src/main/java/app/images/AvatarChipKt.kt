/*
 * Renders a pill-shaped assist chip with a text label and, when an avatar image is given, a 20 dp
 * avatar as its leading icon; clicks go straight to the caller's onClick.
 */
package app.images

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbero.model.images.preset.AvatarImage

@Composable
fun AvatarChip(
    text: String,
    image: AvatarImage? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fill is surfaceVariant and the border is null, so the chip stands out by fill alone.
    val colors = AssistChipDefaults.assistChipColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
    )
    AssistChip(
        onClick = onClick,
        label = {
            val style = MaterialTheme.typography.bodyMedium
            val textColor = MaterialTheme.colorScheme.onSurface
            Text(
                text = text,
                color = textColor,
                style = style,
            )
        },
        modifier = modifier,
        leadingIcon = {
            if (image != null) {
                // With a null image the leading icon lambda still gets passed but emits nothing.
                Avatar(image, 20.dp)
            }
        },
        shape = RoundedCornerShape(50),
        colors = colors,
        border = null,
    )
}
