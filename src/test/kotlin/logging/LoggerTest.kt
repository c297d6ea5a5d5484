/*
 * Checks that an error logged with a throwable through a tagged Logger reaches logcat once, at
 * ERROR level, prefixed by the calling thread's name and id and followed by the stack trace.
 */
package logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun errorWithThrowableGoesToLogcatWithThreadAndStackTrace() {
        // Clearing first keeps earlier logs out, so single() sees only this call.
        ShadowLog.clear()
        Logger.tag("Socket-Chat").e(IllegalStateException("boom"), "parse failed")

        val line = ShadowLog.getLogsForTag("Socket-Chat").single()
        assertEquals(android.util.Log.ERROR, line.type)
        assertTrue(line.msg.startsWith("(${Thread.currentThread().name}:${Thread.currentThread().id}) parse failed\n"))
        assertTrue(line.msg.contains("IllegalStateException: boom"))
    }
}
