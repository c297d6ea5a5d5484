package app.code

import yk.module
import mk.Koin
import account.verification.EmailVerificationPurpose

val codeModule = module {
    single<CodeTimer> { CodeTimer() }
}

/**
 * True while the CodeTimer for this email and purpose is still running.
 */
fun isEmailBlocked(
    koin: Koin,
    email: String,
    reason: EmailVerificationPurpose
): Boolean = koin.get<CodeTimer>().isRunning(email, reason)
