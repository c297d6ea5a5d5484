/*
 * Exercises fromMessage and the ParentMessageTask it returns. A message with no parentMessageId
 * gives null, while a reply gives a task threaded on its parent's id. The parent is emitted only
 * after updateParent has supplied it; later edits passed to sendReply then replace the quoted text
 * and keep the author.
 */
package app.message.task

import com.belbero.model.message.Message
import com.belbero.model.user.User
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentMessageTaskTest {

    /**
     * userId 7 matches the author built below, so the quoted parent's user can be compared with
     * it.
     */
    private fun message(id: Long, text: String, parent: Long? = null) =
        Message(id = id, chatId = 1, userId = 7, createdAt = DateTime.now(), text = text, parentMessageId = parent)

    @Test
    fun replyQuotesItsParentAndFollowsItsEditsOnceTheParentIsKnown() = runBlocking {
        assertNull(fromMessage(message(5, "top level")))
        val task = fromMessage(message(11, "a reply", parent = 10))!!
        assertEquals(10L, task.getThreadId())

        // An edit that comes before the parent itself has nothing to quote and is dropped.
        task.sendReply(message(10, "early edit"))
        // The cast reaches observeParent; an empty replay cache shows that nothing was emitted for
        // the early edit.
        assertTrue((task as ParentMessageTask).observeParent().replayCache.isEmpty())

        val author = User(id = 7, displayName = "Ann")
        task.updateParent(message(10, "the question").asParentMessage(author))
        task.sendReply(message(10, "the question, edited"))

        // single() also proves that exactly one parent value is replayed, not one per call.
        val quoted = task.observeParent().replayCache.single()
        assertEquals("the question, edited", quoted.text)
        assertEquals(author, quoted.user)
    }
}
