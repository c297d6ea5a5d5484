/*
 * Checks which URIs the URI-to-file decoder turns into a File and which it declines with null. A
 * file URI and a bare absolute path both yield a File. Asset, content and remote URIs yield null.
 * The Coil Options are built on the Robolectric application context.
 */
package app.image.decode

import android.net.Uri
import coil3.request.Options
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UriToFileDecoderTest {

    @Test
    fun onlyLocalFilePathsBecomeFiles() {
        val options = Options(RuntimeEnvironment.getApplication())
        val decoder = UriToFileDecoder()

        assertEquals(File("/sdcard/Pictures/a.jpg"), decoder.decode(Uri.parse("file:///sdcard/Pictures/a.jpg"), options))
        // A path with no scheme is expected to give the same result as a file URI of that path.
        assertEquals(File("/data/cache/b.png"), decoder.decode(Uri.parse("/data/cache/b.png"), options))
        // Assets, content and remote URIs are left to the other decoders.
        assertNull(decoder.decode(Uri.parse("file:///android_asset/c.png"), options))
        // Declining with null, not throwing, lets another decoder take the request.
        assertNull(decoder.decode(Uri.parse("content://media/external/images/1"), options))
        assertNull(decoder.decode(Uri.parse("https://example.org/d.png"), options))
    }
}
