/*
 * Lists the setup steps in declaration order: INTRO, SECRET, CODE, RECOVERY.
 */
package app.settings.otp

enum class OtpSetupStep {
    INTRO,
    SECRET,
    CODE,
    RECOVERY
}
