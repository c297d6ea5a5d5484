/*
 * Runs CommonMessageComponent against StubApi's server. Each test makes users and a chat through
 * the stub, and calls stub.koin for the acting user before building the component. It then runs
 * the component's suspend calls inside stub.call. Results are checked by reading server state
 * through withState, or by polling socket events that socketEvents recorded, every 20 ms.
 */
package app.messenger.component

import actions2.EmptyAction
import actions2.NoOpAction
import app.di4.StubApi
import app.json.joda.createJson
import app.message.buttons.MessageButton
import com.belbero.model.emoji.Emoji
import com.belbero.model.message.Message
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.model.ButtonCallbackEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.ReactionEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The message actions of the chat screen (CommonMessageComponent) against the stub server, with a colleague in the chat. */
@RunWith(RobolectricTestRunner::class)
class MessageComponentTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own StubApi and
     * server state.
     */
    private val stub = StubApi()
    private val json = createJson()

    /**
     * Cancels the stub's coroutine scope first, then stops its server.
     */
    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theReadersOfAMessageAreTheColleaguesWhoReadTheChat() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        // newMessage returns the created message as JSON, which is decoded into the model the
        // component takes.
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "lunch?"))
        stub.koin(ann)
        val component = CommonMessageComponent()
        // Before anyone has read the chat, the list is empty; Ann, the author, is not counted as a
        // reader.
        assertEquals(emptyList<Long>(), stub.call { component.getReaders(message, true) }.map { it.user.id })

        // Bob opens the chat on his device.
        stub.put(bob, "chats/${chat.id}/read", "{}")
        // After Bob's read request, his id is the only reader.
        assertEquals(listOf(bob.id), stub.call { component.getReaders(message, true) }.map { it.user.id })
    }

    @Test
    fun markingAColleaguesMessageUnreadCountsItUnreadAgain() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(bob, chat.id, "the report is out"))
        stub.put(ann, "chats/${chat.id}/read", "{}")
        // Reads Ann's unread count for the chat from server state on each call, so it shows
        // changes made later.
        fun unread() = stub.server.withState { state -> state.counter(state.chats.getValue(chat.id), ann.id).unreadMessageCount }
        // Zero, because Ann marked the chat read just before.
        assertEquals(0, unread())
        stub.koin(ann)

        // The message sheet's "mark unread" (MessageActions.forwardMessage).
        assertEquals(EmptyAction, stub.call { CommonMessageComponent().forwardMessage(message) })
        assertEquals(1, unread())
    }

    @Test
    fun aBotButtonsClickIsAnsweredThroughTheSocketAndNoLongerPending() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "Deploys")
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "ship it?"))
        val koin = stub.koin(ann)
        val events = stub.socketEvents(koin, ann)
        val tracker = koin.get<ButtonsTracker>()

        // An unlocked button is used, as a fresh click would have it.
        val click = MessageButton.ActionButton("deploy", isLocked = false, text = "Deploy", messageId = message.id)
        assertEquals(NoOpAction, stub.call { CommonMessageComponent().handleButton(click) })
        // First waits for the server's callback event for this message, then waits until the
        // tracker has no pending actions left for it.
        stub.call { while (events.none { it is ButtonCallbackEvent && it.messageId == message.id }) delay(20) }
        stub.call { while (tracker.getActions(message.id).isNotEmpty()) delay(20) }
    }

    @Test
    fun aReactionTakenBackLeavesTheMessageAndTheSocketTellsBoth() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "release is out"))
        val koin = stub.koin(ann)
        val events = stub.socketEvents(koin, ann)
        // Reaction codes are read from server state on each call.
        fun codes() = stub.server.withState { state -> state.messages.getValue(message.id).reactions.map { it.code } }
        val component = CommonMessageComponent()
        val emoji = Emoji.System("tada", "\uD83C\uDF89")

        // toUiAction maps the result of addReaction to the action the UI would run.
        assertEquals(NoOpAction, component.toUiAction(stub.call { component.addReaction(message.id, emoji) }))
        assertEquals(listOf(emoji.code), codes())
        // Tapping one's own reaction again (ChatViewModel.removeReactionWithAction) takes it back.
        assertEquals(NoOpAction, component.toUiAction(stub.call { component.toggleReaction(message.id, emoji) }))
        // Toggling an existing own reaction removes it on the server.
        assertEquals(emptyList<String>(), codes())
        val keys = listOf(EventKey.REACTION_CREATE, EventKey.REACTION_DESTROY)
        // The socket client hands each event to its listeners in a coroutine of its own: the two may come in either order.
        stub.call { while (!events.filterIsInstance<ReactionEvent>().map { it.key }.containsAll(keys)) delay(20) }
    }

    @Test
    fun theSheetsImportantActionMarksTheMessageAndTakesTheMarkOff() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "budget is due friday"))
        stub.koin(ann)
        // True when the server's important map for Ann holds this message.
        fun marked() = stub.server.withState { state -> state.important[ann.id].orEmpty().containsKey(message.id) }
        val component = CommonMessageComponent()

        // The sheet's "mark important" on an unmarked message (MessageActions.editMessage), then "unmark" on the marked one.
        assertEquals(NoOpAction, stub.call { component.editMessage(message) })
        assertEquals(true, marked())
        // A copy flagged important makes the same call take the unmark path.
        assertEquals(NoOpAction, stub.call { component.editMessage(message.copy(important = true)) })
        assertEquals(false, marked())
    }

    @Test
    fun theSheetsCopyActionPutsTheMessageTextOnTheClipboard() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "General")
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "room 4b at noon"))
        stub.koin(ann)

        // The sheet's "copy text" (MessageActions.markRead).
        CommonMessageComponent().markRead(message)
        // Robolectric's clipboard service, whose primary clip holds what markRead copied.
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("room 4b at noon", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }
}
