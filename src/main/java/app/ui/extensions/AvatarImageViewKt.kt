package app.ui.extensions

import bindings.ViewBinder
import com.belbero.images.view.AvatarImageView
import com.belbero.model.images.Image
import kotlinx.coroutines.flow.Flow
import app.image.ImageLoader

/**
 * Binds an avatar flow to an [AvatarImageView], loading and displaying the image
 * via [ImageLoader] for each emitted value.
 */
fun ViewBinder<AvatarImageView>.bindAvatar(avatar: Flow<Image>) {
    // Every emitted image triggers its own display call on the same view, including a repeat of
    // the previous image.
    bind(avatar) { image ->
        ImageLoader.display(image, view)
    }
}
