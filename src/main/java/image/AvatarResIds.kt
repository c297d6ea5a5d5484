package image

import app.R

/** The avatar view's default style attribute. */
object LayoutRes {
    val avatarImageViewStyle: Int = R.attr.avatarImageViewStyle
}

/** The avatar view's default style, used when the theme sets no avatarImageViewStyle. */
object AttachSourceKind {
    val defaultAvatarStyle: Int = R.style.Widget_App_AvatarImageView
}

/** The avatar view's styleable attributes: the online dot's radius, ring width and colour. */
object ProcessingOptions {
    val avatarAttrs: IntArray = R.styleable.AvatarImageView
    val onlineRadius: Int = R.styleable.AvatarImageView_onlineRadius
    val onlineStrokeWidth: Int = R.styleable.AvatarImageView_onlineStrokeWidth
    val onlineColor: Int = R.styleable.AvatarImageView_onlineColor
}
