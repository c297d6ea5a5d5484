package actions2

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastActionTest {

    /** A blank message falls back to the text resource; with neither (a server error without a message) no toast is shown. */
    @Test
    fun aBlankMessageShowsTheTextResourceOrNothing() {
        val context = RuntimeEnvironment.getApplication()
        val view = View(context)
        ToastAction(message = " ").show2(view)
        assertNull(ShadowToast.getLatestToast())
        ToastAction(userprofile.R.string.error, "").show2(view)
        assertEquals(context.getString(userprofile.R.string.error), ShadowToast.getTextOfLatestToast())
    }
}
