package login2

import com.belbero.pachca.R

/** The dialog shown when a social sign-in finds no email in the account (PromoViewModel). */
object LoginDialogs {
    val TITLE = R.string.promo_login_no_email_title
    val MESSAGE = R.string.promo_login_no_email_message
    val BUTTON = R.string.promo_login_no_email_button
}
