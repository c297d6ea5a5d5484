package app.login2

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import app.R

/**
 * Layouts of the sign-in screens: [LAYOUT] the email and password form, [layout] the two-factor
 * code entry.
 */
object OtpLayout {
    @LayoutRes val LAYOUT: Int = R.layout.screen_auth
    @LayoutRes val layout: Int = R.layout.screen_otp
}

/**
 * View ids of the sign-in layouts in [OtpLayout].
 */
object OtpViewIds {
    @IdRes val toolbar: Int = R.id.toolbar
    @IdRes val usernameInput: Int = R.id.auth_username
    @IdRes val passwordInput: Int = R.id.auth_password
    @IdRes val mainButton: Int = R.id.auth_main_button
    @IdRes val switchModeText: Int = R.id.auth_switch_text
    @IdRes val switchModeButton: Int = R.id.auth_switch_button
    @IdRes val helpButton: Int = R.id.auth_help_button
    @IdRes val codeButton: Int = R.id.auth_code_button
    @IdRes val extraOptions: Int = R.id.auth_extra_options

    @IdRes val inputContainer: Int = R.id.otp_input_container
    @IdRes val otpInput: Int = R.id.otp_input
    @IdRes val submitButton: Int = R.id.otp_submit
}
