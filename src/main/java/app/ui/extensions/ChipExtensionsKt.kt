package app.ui.extensions

import android.view.View
import app.image.ImageLoader
import app.phone.dpToPxInt
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.images.preset.CircleAvatarImage

/**
 * Creates a new [Chip] ready to be added to a [ChipGroup]: it has the
 * supplied text, tag and icon configured, a no-op click listener, and no
 * close icon.
 */
fun createChip(parent: ChipGroup, tag: Any, text: String, image: CircleAvatarImage?, icon: Int? = null): Chip {
    // The chip is built from the parent's context, so it takes the theme of the group it joins.
    val chip = Chip(parent.context)
    // A null close listener keeps the close icon hidden.
    return chip.configureChip(text, image, icon, tag = tag, onClose = null, onClick = { })
}

/**
 * Configures this Chip with the supplied state.
 *
 * The close icon is only visible when [onClose] is non-null. The provided
 * [onClick] handler is wrapped in a debouncer so rapid double taps do not
 * trigger the action twice.
 *
 * Icon selection:
 * - [icon] wins if both [icon] and [image] are provided.
 * - When only [image] is non-null, the avatar image is loaded at 20dp.
 * - When both are null, the chip icon is cleared.
 */
fun Chip.configureChip(
    name: String,
    image: CircleAvatarImage?,
    icon: Int?,
    tag: Any?,
    onClose: View.OnClickListener?,
    onClick: View.OnClickListener
): Chip {
    this.tag = tag
    text = name
    // Each configure call starts a fresh debounce window, so reconfiguring a chip forgets earlier
    // taps.
    var lastClickTime = 0L
    setOnClickListener { view ->
        val currentTime = android.os.SystemClock.elapsedRealtime()
        // Taps within 300 ms of the last accepted one are dropped. With an accepted tap at 1000
        // ms, a tap at 1300 is ignored and one at 1301 runs.
        if (lastClickTime + 300L < currentTime) {
            lastClickTime = currentTime
            onClick.onClick(view)
        }
    }
    isCloseIconVisible = onClose != null
    setOnCloseIconClickListener(onClose)
    when {
        icon != null -> setChipIconResource(icon)
        image == null -> chipIcon = null
        else -> {
            val sizePx = 20.dpToPxInt()
            // The icon changes only when the loader invokes the callback. Until then the chip
            // keeps whatever icon it had.
            ImageLoader.loadDrawable(image, sizePx) { drawable ->
                chipIcon = drawable
            }
        }
    }
    return this
}
