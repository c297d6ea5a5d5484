/*
 * Tests RichEditText's markup through toggleStyle, extendStyle and the callback set by
 * setOnMarkupChangedCallback, which receives the full list of entries after each change. The first
 * test shows that a bold range overlapping an existing one merges into a single span: 3–11 over
 * 0–5 becomes 0–11. The second shows that bold switched on at a caret styles text committed
 * through the input connection and leaves an earlier bold word as its own entry.
 */
package com.belbero.messenger.input

import android.app.Activity
import android.view.inputmethod.EditorInfo
import app.markup.BoldMarkupSpan
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SimpleMarkupEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RichEditTextTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun boldOverTouchingSelectionsBecomesOneSpanAndReachesTheMarkupCallback() {
        val input = RichEditText(activity)
        var reported: List<MarkupEntry> = emptyList()
        // Only the latest list is kept, so each assertion sees the markup after the most recent
        // change.
        input.setOnMarkupChangedCallback { _, markup -> reported = markup }
        input.setMarkup("hello brave world", emptyList(), currentUserId = 1L)

        input.setSelection(0, 5)
        input.toggleStyle(MarkupStyle.BOLD)
        assertEquals(listOf(SimpleMarkupEntry(0, 5, MarkupStyle.BOLD)), reported)

        // A second selection that touches the bold word is merged into the same span.
        input.setSelection(3, 11)
        // 3–11 overlaps the bold 0–5, so the union 0–11 ("hello brave") is expected as one span
        // rather than two.
        input.extendStyle(MarkupStyle.BOLD)

        val spans = input.text!!.getSpans(0, input.text!!.length, BoldMarkupSpan::class.java)
        assertEquals(1, spans.size)
        // Reads the span's real bounds in the Editable, not only the reported entries.
        assertEquals(0 to 11, input.text!!.getSpanStart(spans[0]) to input.text!!.getSpanEnd(spans[0]))
        assertEquals(listOf(SimpleMarkupEntry(0, 11, MarkupStyle.BOLD)), reported)
    }

    @Test
    fun boldTurnedOnAtTheCaretStylesTheTypedTextWhenAnotherWordIsAlreadyBold() {
        val input = RichEditText(activity)
        var reported: List<MarkupEntry> = emptyList()
        input.setOnMarkupChangedCallback { _, markup -> reported = markup }
        input.setMarkup("hello world", listOf(SimpleMarkupEntry(0, 5, MarkupStyle.BOLD)), currentUserId = 1L)

        // Caret at the end, away from the bold word: bold is turned on and "!" is typed.
        input.requestFocus()
        // Offset 11 is the end of "hello world", six characters past the bold word's end at 5.
        input.setSelection(11)
        input.toggleStyle(MarkupStyle.BOLD)
        // Commits text the way a keyboard does; a newCursorPosition of 1 leaves the caret after
        // the "!".
        input.onCreateInputConnection(EditorInfo()).commitText("!", 1)

        assertEquals("hello world!", input.text.toString())
        // The "!" at 11–12 does not touch 0–5, so it is reported as a second entry instead of
        // extending the first.
        assertEquals(listOf(SimpleMarkupEntry(0, 5, MarkupStyle.BOLD), SimpleMarkupEntry(11, 12, MarkupStyle.BOLD)), reported)
    }
}
