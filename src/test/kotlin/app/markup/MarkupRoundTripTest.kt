/*
 * Converts markup entries, which are start and end offsets into the text with a style, into
 * Android spans and back again, and turns link-like words in typed text into link spans. The round
 * trip is checked in both directions: the spans that appear, then the entries rebuilt from those
 * spans.
 */
package app.markup

import android.text.SpannableString
import android.text.TextPaint
import com.belbero.model.message.LinkAttributes
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.ListAttributes
import com.belbero.model.message.ListFormattingEntryItem
import com.belbero.model.message.ListMarkupEntry
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SimpleMarkupEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarkupRoundTripTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun markupBecomesSpansAndSpansBecomeTheSameMarkup() {
        // Offsets: "bold" is 0 to 4, "example.com" is 9 to 20, "one" is 21 to 24 and "two" is 25
        // to 28. The text is 28 characters long.
        val text = "bold see example.com\none\ntwo"
        val markup = listOf(
            SimpleMarkupEntry(0, 4, MarkupStyle.BOLD),
            LinkMarkupEntry(9, 20, MarkupStyle.LINK, LinkAttributes("https://example.com", preview = false)),
            ListMarkupEntry(21, 28, MarkupStyle.NUMBERED_LIST, ListAttributes(listOf(
                ListFormattingEntryItem(start = 21, end = 24, level = 0, order = 0),
                ListFormattingEntryItem(start = 25, end = 28, level = 0, order = 1),
            ))),
            // Reaches past the text, so it is dropped.
            SimpleMarkupEntry(20, 99, MarkupStyle.ITALIC),
        )

        val spanned = SpannableString(text).applyMarkup(context, TextPaint(), markup, currentUserId = 1L)

        assertTrue(spanned.getSpans(0, 4, BoldMarkupSpan::class.java).isNotEmpty())
        val link = spanned.getSpans(9, 20, LinkSpan2::class.java).single()
        assertEquals("https://example.com", link.url)
        assertEquals(false, link.isPreview)
        // The whole text is searched, so no clipped part of the italic entry remains either.
        assertTrue(spanned.getSpans(0, text.length, ItalicSpan::class.java).isEmpty())

        val entries = spanned.toMarkupEntries()
        // Three entries: bold, link and list; the dropped italic entry does not come back.
        assertEquals(3, entries.size)
        assertTrue(SimpleMarkupEntry(0, 4, MarkupStyle.BOLD) in entries)
        assertTrue(entries.any { it is LinkMarkupEntry && it.start == 9 && it.end == 20 && it.attributes.preview == false })
        // The two items come back as one list covering both.
        val list = entries.filterIsInstance<ListMarkupEntry>().single()
        // The list runs from the first item's start to the last item's end, so it includes the
        // newline at 24.
        assertEquals(21 to 28, list.start to list.end)
        assertEquals(listOf(0, 1), list.attributes.items.map { it.order }.sorted())
    }

    @Test
    fun typedLinksBecomeLinkSpans() {
        val text = SpannableString("go to example.org, then stop.")
        assertTrue(text.linkifyRange(0 until text.length))
        val link = text.getSpans(0, text.length, LinkSpan2::class.java).single()
        // The trailing comma is not part of the link.
        assertEquals("example.org", link.url)
        // "go to " has 6 characters, so the link starts at 6, and the 11 characters of
        // "example.org" end it at 17, where the comma starts.
        assertEquals(6, text.getSpanStart(link))
        assertEquals(17, text.getSpanEnd(link))
    }
}
