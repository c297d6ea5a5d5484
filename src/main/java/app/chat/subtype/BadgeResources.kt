package app.chat.subtype

import app.R

/**
 * Drawables of the avatar badge shown on a picked chat.
 */
internal object BadgeDrawables {
    val background: Int = R.drawable.bg_avatar_badge
    val icon: Int = R.drawable.ic_avatar_badge_check
}

/**
 * Colours of the avatar badge shown on a picked chat.
 */
internal object BadgeColors {
    val iconTint: Int = R.color.avatar_badge_icon_tint
}
