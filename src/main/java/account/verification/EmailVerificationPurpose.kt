/*
 * Distinguishes the two purposes for which an email verification can be requested.
 */
package account.verification

enum class EmailVerificationPurpose {
    LOGIN,
    CHANGE_EMAIL_NEW
}
