package app.phone

import org.robolectric.RuntimeEnvironment
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A message's time in chat previews: relative text for the last five hours, a day label after that. */
@RunWith(RobolectricTestRunner::class)
class RelativeDateTest {
    @Test
    fun recentTimesReadAsRelativeTextAndYesterdayGetsItsLabel() {
        val context = RuntimeEnvironment.getApplication()
        val now = DateTime.now()
        assertEquals("just now", now.formatRelative(context))
        assertEquals("10 min ago", now.minusMinutes(10).formatRelative(context))
        assertEquals("3 h ago", now.minusHours(3).minusMinutes(1).formatRelative(context))
        val yesterday = now.withTimeAtStartOfDay().minusDays(1).plusHours(12)
        assertEquals("Yesterday, 12:00", yesterday.formatRelative(context))
    }
}
