/*
 * Binds two message list rows inside a Robolectric activity: a SystemMessageItem built from a
 * MessageTask, and a MessageDateItem. The system row's view is a TextView. It shows the message
 * text with its bold markup kept as one BoldMarkupSpan, and unbinding clears that text. The date
 * row shows the date exactly as formatDate renders it for the activity, and the two items must
 * report different types.
 */
package co.quateto.messenger.item

import android.app.Activity
import android.text.Spanned
import android.widget.FrameLayout
import android.widget.TextView
import app.markup.BoldMarkupSpan
import app.message.buttons.MessageButtonsStateFactory
import app.message.task.MessageTask
import app.message.thread.fromMessage
import app.phone.formatDate
import co.quateto.messenger.item.message.MessageDateItem
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.Message
import com.belbero.model.message.SimpleMarkupEntry
import loaders.chat.UserTask
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageRowsTest {

    /**
     * A set-up activity gives the views a real context; parent is only the container passed to
     * getViewHolder.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val parent = FrameLayout(activity)

    @Test
    fun systemMessageRowShowsItsTextWithMarkupAndDateRowItsDate() {
        // Markup (0, 3, BOLD) covers characters 0 to 3, "Ann", which is the range the span check
        // below expects.
        val message = Message(
            id = 42, chatId = 1, userId = 7, createdAt = DateTime(2024, 3, 5, 10, 0),
            text = "Ann joined the chat",
            markup = listOf(SimpleMarkupEntry(0, 3, MarkupStyle.BOLD)),
        )
        val task = MessageTask(
            message = message,
            userTask = UserTask(message.userId),
            threadTask = fromMessage(message),
            buttonsTask = MessageButtonsStateFactory.create(message, emptyList()),
        )
        val item = SystemMessageItem(task, flags = 0, currentUserId = 1L)
        // The item id follows the message id, 42.
        assertEquals(42L, item.itemId)

        val holder = item.getViewHolder(parent)
        holder.bindView(item, emptyList())
        val shown = holder.itemView as TextView
        assertEquals("Ann joined the chat", shown.text.toString())
        // single() fails if the markup produced no bold span, or more than one.
        val bold = (shown.text as Spanned).getSpans(0, shown.text.length, BoldMarkupSpan::class.java).single()
        assertEquals(0 to 3, (shown.text as Spanned).getSpanStart(bold) to (shown.text as Spanned).getSpanEnd(bold))
        holder.unbindView(item)
        // Unbinding must leave the recycled TextView empty.
        assertEquals("", shown.text.toString())

        val date = DateTime(2024, 3, 5, 0, 0)
        val dateItem = MessageDateItem(date)
        val dateHolder = dateItem.getViewHolder(parent)
        dateHolder.bindView(dateItem, emptyList())
        val dateText = dateHolder.itemView.requireViewById<TextView>(app.R.id.message_date_text).text.toString()
        assertEquals(date.formatDate(activity), dateText)
        assertNotEquals(dateItem.type, item.type)
    }
}
