/*
 * Builds a badge with fixed dp sizes: a padded outer frame holds a 60×32 dp inner frame with the
 * badge background, and that frame places a 24 dp avatar at its start and a tinted 24 dp icon at
 * its end. Only the avatar is kept in a field, so callers can set its image after construction.
 */
package app.chat.subtype

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import app.phone.colorStateList
import app.phone.dpToPxInt
import com.belbero.images.view.AvatarImageView

class AvatarBadgeView(context: Context) : FrameLayout(context) {

    private val avatarView: AvatarImageView

    init {
        setPadding(12.dpToPxInt(), 8.dpToPxInt(), 12.dpToPxInt(), 8.dpToPxInt())

        val layout = FrameLayout(context).apply {
            this@AvatarBadgeView.addView(this, LayoutParams(60.dpToPxInt(), 32.dpToPxInt()))
            setBackgroundResource(BadgeDrawables.background)
            setPadding(
                6.dpToPxInt(),
                4.dpToPxInt(),
                6.dpToPxInt(),
                4.dpToPxInt()
            )
        }

        avatarView = AvatarImageView(context).also {
            layout.addView(
                it,
                LayoutParams(
                    24.dpToPxInt(),
                    24.dpToPxInt(),
                    Gravity.START
                )
            )
        }

        layout.addView(
            ImageView(context).apply {
                setImageResource(BadgeDrawables.icon)
                imageTintList = BadgeColors.iconTint.colorStateList(context)
            },
            LayoutParams(
                24.dpToPxInt(),
                24.dpToPxInt(),
                Gravity.END
            )
        )
    }

    /**
     * This returns the avatar view, not the tinted icon; the icon is added without keeping any
     * reference to it.
     */
    val iconView: AvatarImageView
        get() = avatarView

}
