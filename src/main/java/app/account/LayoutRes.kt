package app.account

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the account security settings: the two-factor card and the enabling and disabling of
 * two-factor sign-in.
 */
object LayoutRes {
    @StringRes val securityTitle: Int = R.string.account_security_title
    @StringRes val securityDescription: Int = R.string.account_security_description
    @StringRes val otpHint: Int = R.string.account_otp_hint
    @StringRes val codeTooShort: Int = R.string.account_otp_code_too_short
    @StringRes val otpDisabled: Int = R.string.account_otp_disabled
    @StringRes val disableOtpError: Int = R.string.account_otp_disable_error
    @StringRes val tooManyRequests: Int = R.string.login_too_many_requests
    @StringRes val genericError: Int = R.string.login_unknown_error
}

/**
 * Messages shown when the two-factor secret or the recovery codes are copied.
 */
object AccountStrings {
    @StringRes val SECRET_COPIED: Int = R.string.account_otp_secret_copied
    @StringRes val RECOVERY_CODES_COPIED: Int = R.string.account_otp_recovery_copied
}
