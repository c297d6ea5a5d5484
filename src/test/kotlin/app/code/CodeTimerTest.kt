/*
 * Drives CodeTimer's countdown by moving the Robolectric main looper by hand. restartIfNeeded
 * starts a countdown for an email and purpose pair, and remaining holds the seconds left.
 * isRunning is true only for that same pair while time is left. Each restart is followed by an
 * idle or advance before remaining is read, so the timer's main-thread work has run.
 */
package app.code

import account.verification.EmailVerificationPurpose
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CodeTimerTest {

    private val email = "anna@example.org"
    private val login = EmailVerificationPurpose.LOGIN

    /**
     * Runs the main-looper tasks that fall due within the given seconds, so advancing one second
     * takes remaining down by one.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun resendTimerCountsDownAndBlocksOnlyItsEmailUntilDone() {
        val timer = CodeTimer(seconds = 3)
        timer.restartIfNeeded(email, login)
        // Runs the tasks already due without moving the clock, so remaining still shows the full
        // 3.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, timer.remaining.value)
        assertTrue(timer.isRunning(email, login))
        assertFalse(timer.isRunning("other@example.org", login))
        assertFalse(timer.isRunning(email, EmailVerificationPurpose.CHANGE_EMAIL_NEW))

        advance(1)
        assertEquals(2, timer.remaining.value)

        // Asking again without force keeps the running countdown.
        timer.restartIfNeeded(email, login)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, timer.remaining.value)

        advance(2)
        assertEquals(0, timer.remaining.value)
        assertFalse(timer.isRunning(email, login))
    }

    @Test
    fun forcedResendStartsTheCountdownAgain() {
        val timer = CodeTimer(seconds = 3)
        timer.restartIfNeeded(email, login)
        // Three seconds minus two gives 1.
        advance(2)
        assertEquals(1, timer.remaining.value)

        // With force the countdown restarts from 3 even though it is still running.
        timer.restartIfNeeded(email, login, force = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, timer.remaining.value)
        advance(1)
        assertEquals(2, timer.remaining.value)
    }
}
