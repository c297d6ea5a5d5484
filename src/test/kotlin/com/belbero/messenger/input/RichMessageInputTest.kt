/*
 * Drives RichMessageInput through its public listeners. The first test shows the send listener
 * runs as soon as the bold button changes the markup, before any send click, with the text and its
 * entries. It also checks the click counter and the length counter. The second test shows that
 * dispatchMention changes the text only after setData has attached a User to the mention item, and
 * that the inserted name is the user's display name.
 */
package com.belbero.messenger.input

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.mention.dispatchMention
import app.message.task.UserMentionItem
import com.belbero.model.chat.UserMention
import com.belbero.model.message.MarkupEntry
import com.belbero.model.user.User
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SimpleMarkupEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The composer around RichEditText: the formatting toolbar's bold button styles the selection and
 * the markup reaches the send listener; the send button reports a click; a text over the
 * 16,000-character limit shows by how much and, once sending is off, disables the send button.
 */
@RunWith(RobolectricTestRunner::class)
class RichMessageInputTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun boldButtonStylesTheSelectionForTheSenderAndTheCounterShowsTheOverflow() {
        val input = RichMessageInput(activity)
        var sent: Pair<String, List<MarkupEntry>>? = null
        var clicks = 0
        input.setSendListener { text, markup -> sent = text to markup }
        input.setSendClickListener { clicks++ }

        // setText, then setSelection: the bold button acts on the current selection, 0–5
        // ("hello").
        input.editText.setText("hello world")
        input.editText.setSelection(0, 5)
        input.requireViewById<View>(app.R.id.composer_bold).performClick()
        assertEquals("hello world" to listOf(SimpleMarkupEntry(0, 5, MarkupStyle.BOLD)), sent)

        input.requireViewById<View>(app.R.id.composer_send).performClick()
        assertEquals(1, clicks)

        val counter = input.requireViewById<TextView>(app.R.id.composer_length_counter)
        // 16,005 characters is 5 over the 16,000 limit, so the counter reads "-5".
        input.editText.setText("a".repeat(16005))
        assertEquals("-5", counter.text.toString())
        assertEquals(View.VISIBLE, counter.visibility)
        val send = input.requireViewById<View>(app.R.id.composer_send)
        // Being over the limit leaves send enabled; only setSendEnabled(false) disables it.
        assertTrue(send.isEnabled)
        input.setSendEnabled(false)
        assertFalse(send.isEnabled)
    }

    @Test
    fun aPickedUserMentionReplacesTheTypedQueryAndAnUnloadedOneIsIgnored() {
        val input = RichMessageInput(activity)
        var sent: Pair<String, List<MarkupEntry>>? = null
        input.setSendListener { text, markup -> sent = text to markup }
        input.editText.setText("hi @an")
        // The caret goes right after "@an", the query a picked mention replaces.
        input.editText.setSelection(6)

        // The user of this suggestion has not loaded yet: picking it changes nothing.
        input.dispatchMention(UserMentionItem(UserMention(id = 3, snippet = "Ann", isMember = true), isBot = false), currentUserId = 7)
        assertEquals("hi @an", input.editText.text.toString())

        val loaded = UserMentionItem(UserMention(id = 3, snippet = "Ann", isMember = true), isBot = false)
        loaded.setData(User(id = 3, displayName = "Ann Lee"))
        input.dispatchMention(loaded, currentUserId = 7)
        // "@an" becomes "@" plus the User's displayName "Ann Lee", not the snippet "Ann"; the
        // change reaches the send listener without a send click.
        assertEquals("hi @Ann Lee", sent!!.first)
        assertTrue(sent!!.second.any { it.style == MarkupStyle.MENTION })
    }
}
