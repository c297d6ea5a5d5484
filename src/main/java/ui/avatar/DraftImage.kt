package ui.avatar

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import app.images.Avatar
import com.belbero.model.images.preset.AvatarImage
import drafts.screen.components.DraftComposables

/**
 * A draft row's avatar: the chat's avatar, or the draft placeholder when the chat is unavailable
 * (isNull) or has no avatar yet.
 */
@Composable
fun DraftImage(
    avatar: AvatarImage?,
    size: Dp,
    isNull: Boolean,
) {
    if (isNull || avatar == null) {
        DraftComposables.draftLambda()
    } else {
        Avatar(avatar, size)
    }
}
