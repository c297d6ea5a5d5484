/*
 * Registers one shared CodeTimer with Koin, which isEmailBlocked queries for a running timer per
 * email and purpose.
 */
package app.code

import org.koin.dsl.module
import org.koin.core.Koin
import account.verification.EmailVerificationPurpose

val codeModule = module {
    single<CodeTimer> { CodeTimer() }
}

fun isEmailBlocked(
    koin: Koin,
    email: String,
    reason: EmailVerificationPurpose
): Boolean = koin.get<CodeTimer>().isRunning(email, reason)
