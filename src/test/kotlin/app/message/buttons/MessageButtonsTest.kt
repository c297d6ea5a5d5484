/*
 * Checks that MessageButtonsStateFactory turns a message's button rows into link and action
 * buttons while keeping the row layout. It also checks that lockAction and unlockAction flip the
 * lock on every action button that shares an action name, across rows.
 */
package app.message.buttons

import com.belbero.model.message.Button
import com.belbero.model.message.Message
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageButtonsTest {

    /**
     * The message id is fixed at 7 because every expected button carries that id as its messageId.
     */
    private fun message(buttons: List<List<Button>>) =
        Message(id = 7L, chatId = 1L, userId = 2L, createdAt = DateTime(0L), buttons = buttons)

    @Test
    fun botButtonsKeepTheirRowsAndLockByAction() {
        // "open" is passed as locked, but its only button has a url and so becomes a LinkButton;
        // both "yes" buttons therefore start unlocked.
        val state = MessageButtonsStateFactory.create(
            message(listOf(
                listOf(Button("Open", url = "https://example.com", action = "open"), Button("Yes", action = "yes")),
                listOf(Button("Nothing"), Button("Yes again", action = "yes")),
            )),
            locked = listOf("open"),
        )

        // A url wins over an action; a button with neither is dropped.
        assertEquals(
            listOf(
                listOf(
                    MessageButton.LinkButton("https://example.com", "Open", 7L),
                    MessageButton.ActionButton("yes", false, "Yes", 7L),
                ),
                listOf(MessageButton.ActionButton("yes", false, "Yes again", 7L)),
            ),
            state.value.rows,
        )
        assertTrue(state.hasButtons())

        // A click locks every button of that action until the bot answers.
        state.lockAction("yes")
        // Both "yes" buttons are checked, one in each row.
        assertTrue(state.value.flatten().filterIsInstance<MessageButton.ActionButton>().all { it.isLocked })
        state.unlockAction("yes")
        assertFalse(state.value.flatten().filterIsInstance<MessageButton.ActionButton>().any { it.isLocked })
    }
}
