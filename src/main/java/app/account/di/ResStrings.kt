package app.account.di

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the single sign-on screen: no sign-on set up for the email, and a failed sign-on.
 */
object ResStrings {
    @StringRes val oidcConfigError: Int = R.string.sso_config_error
    @StringRes val ssoError: Int = R.string.sso_error
}
