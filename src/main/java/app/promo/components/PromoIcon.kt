/*
 * Draws promo artwork in two styles on 60 dp tiles with 16 dp corners: a tinted vector icon on a
 * surfaceVariant background, or a bitmap-style image kept in its own colours. CrossfadedPromoIcon
 * picks one of these by a flag and animates the switch.
 */
package app.promo.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.chips.VectorIcon

/**
 * Both branches use the default 60 dp size, so the crossfade swaps content without changing the
 * footprint.
 */
@Composable
fun CrossfadedPromoIcon(
    isAlternate: Boolean,
    iconRes: Int,
    alternateIconRes: Int
) {
    // The switch takes 600 ms in either direction, with the default easing of tween.
    Crossfade(
        targetState = isAlternate,
        animationSpec = tween(
            durationMillis = 600,
        ),
        label = "icon_crossfade"
    ) { alt ->
        if (alt) {
            PromoImage(alternateIconRes)
        } else {
            PromoIcon(iconRes)
        }
    }
}

/**
 * Background comes before padding, so any padding shrinks the icon inside the coloured tile rather
 * than adding a margin around it.
 */
@Composable
fun PromoIcon(
    iconRes: Int,
    size: Dp = 60.dp,
    padding: Dp = 0.dp,
    tint: Color = MaterialTheme.colorScheme.primary
) {
    VectorIcon(
        iconId = iconRes,
        modifier = Modifier
            .size(size)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(16.dp)
            )
            .padding(padding),
        tint = tint
    )
}

/**
 * The image is clipped to the rounded shape before padding, so the padding insets the image inside
 * the clipped area.
 */
@Composable
fun PromoImage(
    imageRes: Int,
    size: Dp = 60.dp,
    padding: Dp = 0.dp
) {
    val promoImage = painterResource(imageRes)

    // Color.Unspecified turns off tinting, so the painter keeps its original colours. The null
    // description marks the image as decorative.
    Icon(
        painter = promoImage,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .padding(padding),
        tint = Color.Unspecified
    )
}
