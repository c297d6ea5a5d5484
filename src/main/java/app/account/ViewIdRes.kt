package app.account

import androidx.annotation.DrawableRes
import app.R

/**
 * Pictures of the two-factor set-up: the copy icon and the authenticator apps it suggests.
 */
object ViewIdRes {
    @DrawableRes val copyIcon: Int = R.drawable.ic_otp_copy
    @DrawableRes val appIcon1: Int = R.drawable.ic_otp_app_1
    @DrawableRes val appIcon2: Int = R.drawable.ic_otp_app_2
    @DrawableRes val appIcon3: Int = R.drawable.ic_otp_app_3
    @DrawableRes val appIcon4: Int = R.drawable.ic_otp_app_4
    @DrawableRes val appIcon5: Int = R.drawable.ic_otp_app_5
    @DrawableRes val appIcon6: Int = R.drawable.ic_otp_app_6
}
