package promo

import com.belbero.pachca.R

/** Icons of the promo pages' animations (app.animation). */
object PromoIcons {
    val ICON_1 = R.drawable.promo_icon_1
    val ICON_2 = R.drawable.promo_icon_2
    val ICON_3 = R.drawable.promo_icon_3
    val ICON_4 = R.drawable.promo_icon_4
    val ICON_5 = R.drawable.promo_icon_5
    val ICON_6 = R.drawable.promo_icon_6
    val ICON_7 = R.drawable.promo_icon_7
}

/** The pieces of the second promo page's animation (app.animation.Animation2). */
object PromoIconType {
    val Horizontal = R.drawable.promo_icon_horizontal
    val Vertical = R.drawable.promo_icon_vertical
    val Left = R.drawable.promo_icon_left
    val Right = R.drawable.promo_icon_right
    val Top = R.drawable.promo_icon_top
    val Bottom = R.drawable.promo_icon_bottom
    val Circle = R.drawable.promo_icon_circle
}

/** Icons of the social sign-in buttons (app.promo.components.SocialButtons). */
object SocialIcons {
    val VK = R.drawable.ic_vk
    val MAIL = R.drawable.ic_mail_ru
    val YANDEX = R.drawable.ic_yandex
}

/** The VK ID sheet's service name (oauth.rememberVkAuthHelper). */
object OAuthStrings {
    val signIn = R.string.promo_oauth_sign_in
}
