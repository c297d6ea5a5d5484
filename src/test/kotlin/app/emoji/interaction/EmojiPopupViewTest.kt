/*
 * Drives the emoji preview popup inside a bare activity. It is attached under a root FrameLayout
 * and given that root through setupWith. It is shown with one system emoji and then dismissed by a
 * click on itself. After each step the main looper is advanced 300 ms, so showing and hiding
 * finish before visibility, blur and content are checked.
 */
package app.emoji.interaction

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.belbero.model.emoji.Emoji
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmojiPopupViewTest {

    @Test
    fun popupPreviewsTheEmojiOverABlurredRootAndClosesOnClick() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val popup = EmojiPopupView(activity)
        root.addView(popup)
        // This hands the popup the root that the test expects to be blurred, before any show.
        popup.setupWith(root)
        assertFalse(popup.isShown)

        popup.show(Emoji.System(name = "grinning", code = "\uD83D\uDE00"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(popup.isShown)
        assertTrue(popup.isBlurEnabled)
        // On Android 12 and later the popup blurs through RenderEffect, up to a radius of 8.
        assertEquals(8f, popup.blurRadius, 0.01f)
        // The preview is looked for by type among the popup's direct children only, and single()
        // fails if there is none or more than one.
        val shown = (0 until popup.childCount).map { popup.getChildAt(it) }
            .filterIsInstance<com.belbero.emoji.ui.EmojiContentView>().single()
        assertEquals("\uD83D\uDE00", (shown.emojiText as TextView).text.toString())

        // A click on the popup view itself closes it, and the blur must switch off along with the
        // visibility.
        popup.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(popup.isShown)
        assertFalse(popup.isBlurEnabled)
    }
}
