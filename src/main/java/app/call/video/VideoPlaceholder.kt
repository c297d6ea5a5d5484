package app.call.video

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.images.LoadingAvatar
import com.belbero.model.images.preset.AvatarImage

/**
 * Centers a big loading avatar within [modifier].
 *
 * @param image   Avatar image preset to render.
 * @param modifier Optional modifier for layout.
 */
@Composable
internal fun VideoPlaceholder(
    image: AvatarImage?, modifier: Modifier = Modifier
) {
    // The avatar stays a fixed 80 dp at the center whatever the tile size; a null image is passed
    // through as is.
    Box(modifier, Alignment.Center) {
        LoadingAvatar(
            image = image, size = 80.dp, showLoading = false, loading = {})
    }
}
