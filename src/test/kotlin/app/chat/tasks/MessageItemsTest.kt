package app.chat.tasks

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.emoji.picker.EmojiLoader
import app.message.buttons.MessageButtonsStateFactory
import app.message.task.MessageTask
import app.message.thread.fromMessage
import co.quateto.messenger.item.message.MessageDateItem
import co.quateto.messenger.item.message.user.MessageTextItem
import co.quateto.messenger.item.message.user.MessageUserHeaderItem
import com.belbero.model.message.Message
import kotlinx.coroutines.runBlocking
import loaders.chat.UserTask
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The message list's rows as the chat builds them (createMessageItems): a message that follows the
 * same author's within five minutes gets no header of its own, and an edited text row shows its
 * text with the edited label and the sent mark of the current user's message.
 */
@RunWith(RobolectricTestRunner::class)
class MessageItemsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun task(message: Message) = MessageTask(
        message = message,
        userTask = UserTask(message.userId),
        threadTask = fromMessage(message),
        buttonsTask = MessageButtonsStateFactory.create(message, emptyList()),
    )

    @Test
    fun groupedMessagesShareOneHeaderAndAnEditedRowShowsItsLabel() = runBlocking {
        val first = Message(id = 10, chatId = 1, userId = 7, createdAt = DateTime(2024, 3, 5, 10, 0), text = "first")
        val second = Message(
            id = 11, chatId = 1, userId = 7, createdAt = DateTime(2024, 3, 5, 10, 1), text = "second",
            editedAt = DateTime(2024, 3, 5, 10, 2),
        )

        val items = createMessageItems(activity, EmojiLoader.NoOpEmojiLoader, listOf(task(first), task(second)), currentUserId = 7L)

        // Newest first, each message's bottom row first (the list is bottom-up): the second message's text, then the
        // first's text and header, then the day.
        assertEquals(
            listOf(MessageTextItem::class, MessageTextItem::class, MessageUserHeaderItem::class, MessageDateItem::class),
            items.map { it::class },
        )
        val row = items[0] as MessageTextItem
        assertEquals(11L, row.task.message.id)

        val holder = row.getViewHolder(FrameLayout(activity))
        holder.bindView(row, emptyList())
        val text = holder.itemView.requireViewById<TextView>(app.R.id.content).text.toString()
        assertEquals("second " + activity.getString(app.R.string.message_edited), text)
        assertEquals(View.VISIBLE, holder.itemView.requireViewById<View>(app.R.id.message_status).visibility)
    }
}
