/*
 * Checks Context.formatSize on three byte counts with decimal steps of 1,000: 1,500,000 bytes
 * gives 1.5 MB, and 2,000,000,000 gives 2 GB with no trailing .0.
 */
package app.files

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileSizeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sizesUseDecimalUnitsWithTheirFormat() {
        // 999 is just under the first step, so it stays in bytes.
        assertEquals("999 B", context.formatSize(999))
        assertEquals("1.5 MB", context.formatSize(1_500_000))
        assertEquals("2 GB", context.formatSize(2_000_000_000))
    }
}
