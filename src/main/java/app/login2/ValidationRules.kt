package app.login2

import androidx.annotation.StringRes
import app.R

/**
 * The texts of the sign-in screens: titles and mode switches by auth mode, and the messages of
 * the rules that a login form and a login response are checked against.
 */
object ValidationRules {

    @StringRes val UNKNOWN_ERROR: Int = R.string.login_unknown_error
    @StringRes val TOO_MANY_REQUESTS: Int = R.string.login_too_many_requests
    @StringRes val tooManyRequests: Int = R.string.login_too_many_requests

    @StringRes val invalidEmail: Int = R.string.login_invalid_email
    @StringRes val passwordRequired: Int = R.string.login_password_required

    @StringRes val loginTitle: Int = R.string.login_title
    @StringRes val registerTitle: Int = R.string.register_title
    @StringRes val addAccountTitle: Int = R.string.add_account_title

    @StringRes val loginSwitchText: Int = R.string.login_switch_text
    @StringRes val loginSwitchButton: Int = R.string.login_switch_button
    @StringRes val registerSwitchText: Int = R.string.register_switch_text
    @StringRes val registerSwitchButton: Int = R.string.register_switch_button
}
