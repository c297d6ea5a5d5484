/*
 * Checks two text builders against Robolectric's application context: the notification text from
 * MessageFormatter.formatMessage and the chat list line from MessagePreview.toSpannedString. The
 * tests cover the prefix of attachment counts, trimming, joining lines and cutting the length,
 * then span placement, leaving out the author, and the deleted-message text.
 */
package app.messages

import android.text.style.ForegroundColorSpan
import com.belbero.model.message.Message
import com.belbero.model.message.MessagePreview
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageFormatterTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationTextCountsAttachmentsAndKeepsTheMessageOnOneTrimmedLine() {
        // The leading spaces, the newline and the 500-character tail test trimming, joining lines
        // and the length cut.
        val message = Message(
            id = 1, chatId = 2, userId = 3, createdAt = DateTime.now(),
            text = "  first line\nsecond line ${"x".repeat(500)}", filesCount = 2, imagesCount = 1,
        )

        val text = MessageFormatter().formatMessage(context, message)

        // "[2 files] " and "[1 image] " are 10 characters each, and "first line second line " adds
        // 23, giving 43.
        assertEquals("[2 files] [1 image] first line second line ", text.take(43))
        // 20 characters of counts, then the text cut to 400 characters
        assertEquals(20 + 400, text.length)
    }

    @Test
    fun chatListPreviewColoursOnlyTheAuthorAndNamesDeletedMessages() {
        val preview = MessagePreview.Text(text = "see you", datePreview = "12:00", user = "Ann")
            .toSpannedString(context)

        assertEquals("Ann: see you", preview.toString())
        // single() asserts that there is exactly one colour span.
        val span = preview.getSpans(0, preview.length, ForegroundColorSpan::class.java).single()
        // The span covers 0 to 3, which is "Ann" alone; the colon and the text stay uncoloured.
        assertEquals(0 to 3, preview.getSpanStart(span) to preview.getSpanEnd(span))
        assertEquals("see you", MessagePreview.Text("see you", "12:00", "Ann").toSpannedString(context, withAuthor = false).toString())
        assertEquals(context.getString(app.R.string.deleted_message), MessagePreview.Deleted("12:00").toSpannedString(context).toString())
    }
}
