/*
 * Checks that a tap on a link in a prompt row's text goes to the callback given to
 * PromptItem.createLinkClickAdapter, with the span's URL, and not to the span's own onClick. The
 * item is bound into its view holder, and the hook's event is attached to the view that onBind
 * returns. Only then is the text view measured, laid out and touched, so that the touch falls on a
 * real line of text.
 */
package co.quateto.items.common

import android.app.Activity
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A prompt row's link goes to the list's link callback instead of opening the URL itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PromptItemTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun tappingTheLinkOfAPromptCallsTheLinkCallbackWithItsUrl() {
        // Only the span's own onClick sets this, so it stays false when the tap reaches the
        // callback alone.
        var spanOpened = false
        val prompt = SpannableString("Read the rules")
        prompt.setSpan(object : URLSpan("https://example.test/rules") {
            override fun onClick(widget: View) { spanOpened = true }
        }, 0, prompt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val item = PromptItem(prompt, View.TEXT_ALIGNMENT_VIEW_START)
        val holder = item.getViewHolder(FrameLayout(activity))
        holder.bindView(item, emptyList())
        val clicked = mutableListOf<String>()
        val hook = PromptItem.createLinkClickAdapter { clicked += it }
        hook.attachEvent(hook.onBind(holder)!!, holder)

        val view = holder.textView
        // An exact width of 1000 and an unbounded height give the text a layout, which the touch
        // point below needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // The point is four pixels past the text's left edge and halfway down the first line, so
        // it lies inside the span, which covers the whole string.
        val x = view.totalPaddingLeft + 4f
        val y = view.totalPaddingTop + view.layout.getLineBottom(0) / 2f
        val now = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))

        assertEquals(listOf("https://example.test/rules"), clicked)
        assertFalse(spanOpened)
    }
}
