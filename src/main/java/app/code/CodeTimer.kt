/*
 * Runs a per-second countdown on the main dispatcher and publishes it through remaining. Each
 * countdown job is tagged with its email and purpose, so isRunning can query a specific pair.
 * restartIfNeeded keeps countdownJob on the latest job and cancels the previous one.
 */
package app.code

import coroutines.CoroutineTagContext
import coroutines.get
import coroutines.launchTagged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import account.verification.EmailVerificationPurpose

class CodeTimer(
    private val seconds: Int = 60
) {
    private data class CodeData(
        val email: String,
        val reason: EmailVerificationPurpose
    )

    /**
     * -1 before any countdown, then seconds down to 1 while counting, then 0 when done.
     */
    val remaining = MutableStateFlow(-1)

    private val scope = CoroutineScope(Dispatchers.Main + CoroutineTagContext())

    private var countdownJob: Job? = null

    fun isRunning(
        email: String,
        reason: EmailVerificationPurpose
    ): Boolean {
        // The lookup relies on data class equality, so any equal email and purpose pair finds the
        // same job.
        return scope[CodeData(email, reason)]?.isActive == true
    }

    fun restartIfNeeded(
        email: String,
        reason: EmailVerificationPurpose,
        force: Boolean = false
    ) {
        val newJob = scope.launchTagged(
            CodeData(email, reason),
            replace = force
        ) {
            // With the default 60, this emits 60 down to 1 one second apart, then 0.
            var timeLeft = seconds

            // Count down once per second
            while (timeLeft != 0) {
                remaining.value = timeLeft
                delay(1000)
                timeLeft -= 1
            }

            remaining.value = 0
        }

        // If the tagged launch returns the job already tracked, nothing is cancelled.
        if (newJob != countdownJob) {
            countdownJob?.cancel()

            countdownJob = newJob
        }
    }
}
