/*
 * Draws a short reaction text as a pill-shaped chip.
 */
package app.promo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The modifier order matters. The first padding is an outer 4 dp start margin outside the
 * background, and the last padding sits inside it.
 */
@Composable
fun PromoReaction(text: String) {
    // The 24 dp corner radius is half of the 48 dp height, so the ends are fully rounded.
    // wrapContentHeight centres the text vertically within that height.
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 4.dp)
            .height(48.dp)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(24.dp)
            )
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        style = MaterialTheme.typography.bodyLarge
    )
}
