/*
 * Builds a response with known send and receive times and headers, writes its cache Entry into an
 * in-memory okio Buffer, and reads a new Entry back from that same buffer. The checks confirm that
 * both timestamps, the content type and the Cache-Control max-age come through unchanged.
 */
package app.cache4

import okhttp3.Headers.Companion.headersOf
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

/** A cached response's entry: its times and headers written and read back. */
class EntryTest {

    @Test
    fun timesAndHeadersSurviveTheRoundTrip() {
        val response = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/a.png").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .headers(headersOf("Content-Type", "image/png", "Cache-Control", "max-age=60"))
            .sentRequestAtMillis(1_000L).receivedResponseAtMillis(1_250L)
            .build()

        val buffer = Buffer()
        // The one buffer is both the sink and the source, so the write has to come before the
        // read.
        Entry(response).write(buffer)
        val read = Entry(buffer)

        assertEquals(1_250L, read.receivedResponseMillis)
        assertEquals(1_000L, read.sentRequestMillis)
        assertEquals("image/png", read.contentType.toString())
        assertEquals(60, read.cacheControl.maxAgeSeconds)
    }
}
