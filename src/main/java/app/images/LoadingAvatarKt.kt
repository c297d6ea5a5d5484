package app.images

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.belbero.model.images.preset.AvatarImage

/**
 * An avatar whose image may still be loading: a plain circle of [size] until [image] arrives, then
 * the avatar; [additionalImageModifier] (an online mark, say) goes on either.
 */
@Composable
fun renderLoadingAvatar(
    image: AvatarImage?,
    size: Dp,
    additionalImageModifier: Modifier = Modifier,
) {
    if (image == null) {
        Box(
            modifier = additionalImageModifier
                .size(size)
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
        )
    } else {
        Avatar(image, size, additionalImageModifier)
    }
}
