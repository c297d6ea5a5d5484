package app.chat.features

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.reaction.view.ReactionView
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import app.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import Dc.SearchScreen
import app.model.ItemCategory
import co.quateto.messenger.item.message.user.MessageTextItem
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import org.robolectric.Robolectric
import chat.BindingIds as SearchIds
import app.chat.search.ChatSearchScreen
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.main.MainScreen
import co.quateto.messenger.ChatScreen
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp
import android.content.ClipboardManager
import app.forms.FormScreen
import app.pinned.PinnedMessagesScreen
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import androidx.activity.ComponentActivity
import kotlinx.coroutines.delay
import stubserver.string
import app.chats.direct.DirectChatsScreen
import app.discussions.chats.ChatsScreen
import co.quateto.discussions.item.ButtonItem
import co.quateto.discussions.model.FolderButton
import com.belbero.model.bootstrap.IdToken
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import com.belbero.threads.item.ThreadAddCommentItem
import co.quateto.messenger.item.message.MessageIndicatorsItem
import co.quateto.messenger.item.message.labels.MessageLabelsItem
import co.quateto.messenger.item.message.user.MessageUserHeaderItem

/** Chat features as a user reaches them from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatFeaturesTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private fun owner(email: String) = api.newWorkspaceOwner(email).also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }

    private fun ChatScreen.texts(): List<String?> {
        val adapter = view!!.requireViewById<RecyclerView>(R.id.recycler).adapter as FastAdapter<*>
        return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }
    }

    /** The row of the chat's message with [text] once the list has laid it out. */
    private fun ChatScreen.messageRow(text: String): View? {
        val list = view!!.requireViewById<RecyclerView>(R.id.recycler)
        val adapter = list.adapter as FastAdapter<*>
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (adapter.getItem(list.getChildAdapterPosition(it)) as? FlaggedTask)?.task?.message?.text == text }
    }

    /** Chat → info → Search → "Invoice" → the found message: the chat is back on top, at that message. */
    @Test
    fun aMessageFoundInTheChatOpensTheChatAtIt() {
        val token = owner("olga@example.test")
        val chat = api.newChat(token, "General")
        api.newMessage(token, chat.id, "Invoice 4711 paid")
        repeat(80) { api.newMessage(token, chat.id, "later $it") }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { (app.top as ChatScreen).texts().contains("later 79") }

        app.tapToolbarIcon()
        app.waitFor { "Search in chat" in app.texts() }
        app.tap("Search in chat")
        app.waitFor { app.top is ChatSearchScreen }
        app.tap(app.view<EditText>(SearchIds.searchInput))
        app.type("Invoice")
        app.waitFor { "Invoice 4711 paid" in app.texts() }
        app.tap("Invoice 4711 paid")

        app.waitFor { app.top is ChatScreen }
        assertEquals(listOf(MainScreen::class, ChatScreen::class), app.router.backstack.takeLast(2).map { it.controller::class })
        app.waitFor { "Invoice 4711 paid" in (app.top as ChatScreen).texts() }
    }

    /** Chat → a message → "Create thread" → a reply: the thread is made on the server, the reply is in it, the Threads tab lists it. */
    @Test
    fun aThreadReplyMakesTheThreadThatTheThreadsTabLists() {
        val token = owner("tom@example.test")
        val chat = api.newChat(token, "Planning")
        api.newMessage(token, chat.id, "Meet on Friday?")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        // The outbox's service, which the app has the system start (SenderLifecycleObserver).
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            app.waitFor { "Meet on Friday?" in (app.top as ChatScreen).texts() }
            app.waitFor { (app.top as ChatScreen).messageRow("Meet on Friday?") != null }
            app.tap((app.top as ChatScreen).messageRow("Meet on Friday?")!!)
            app.waitFor { "Create thread" in app.texts() }
            app.tap("Create thread")
            app.waitFor { app.router.backstack.size >= 3 && app.top is ChatScreen }
            val thread = app.top as ChatScreen
            app.waitFor("the thread's drafts loaded") { thread.viewModel.sendEvents.isCompleted }
            val input = thread.view!!.requireViewById<RichMessageInput>(R.id.rich_message_input)
            app.tap(input.editText)
            app.type("Yes, to Friday")
            app.tap(R.id.composer_send)

            fun threadChatId() = api.server.withState { state -> state.threads.values.singleOrNull()?.chatId }
            app.waitFor { threadChatId() != null }
            app.waitFor { api.server.withState { state -> state.messages.values.any { it.chatId == threadChatId() && it.text == "Yes, to Friday" } } }
            assertTrue(api.server.withState { state -> state.messages.values.none { it.chatId == chat.id && it.text == "Yes, to Friday" } })

            app.router.handleBack(); app.router.handleBack()
            app.waitFor { app.top is MainScreen }
            app.tap(ItemCategory.THREADS.id)
            fun listed() = app.top!!.view!!.findViewById<RecyclerView>(threads.R.id.list)?.adapter?.let { adapter ->
                (0 until adapter.itemCount).mapNotNull { ((adapter as FastAdapter<*>).getItem(it) as? MessageTextItem)?.task?.message?.text }
            }.orEmpty()
            app.waitFor { listed().containsAll(listOf("Meet on Friday?", "Yes, to Friday")) }
        } finally {
            service.onDestroy()
        }
    }

    /** Threads tab → a thread's add-comment row: the thread opens with its composer focused, the next letters go into it. */
    @Test
    fun theAddCommentRowOpensTheThreadReadyToType() {
        val token = owner("tess@example.test")
        val chat = api.newChat(token, "Planning")
        val rootId = Json.parseToJsonElement(api.newMessage(token, chat.id, "Meet on Friday?")).jsonObject["id"]!!.jsonPrimitive.long
        api.patch(token, "messages/$rootId/thread", "{}")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap(ItemCategory.THREADS.id)
        fun addComment() = app.top!!.view!!.findViewById<RecyclerView>(threads.R.id.list)?.let { list ->
            (0 until list.childCount).map(list::getChildAt).firstOrNull { (list.adapter as FastAdapter<*>).getItem(list.getChildAdapterPosition(it)) is ThreadAddCommentItem }
        }
        app.waitFor("the add-comment row") { addComment() != null }
        app.tap(addComment()!!)
        fun thread() = app.screens().last() as? ChatScreen
        app.waitFor("the thread") { thread()?.viewModel?.sendEvents?.isCompleted == true && thread()?.view?.isShown == true }
        app.type("Friday works")
        assertEquals("Friday works", thread()!!.view!!.requireViewById<RichMessageInput>(R.id.rich_message_input).editText.text.toString())
    }

    /** Chats tab → search → "Mar": the chats and people found are listed (a person with their nickname), and the Messages tab shows the found message's text. */
    @Test
    fun globalSearchListsChatsPeopleAndMessagesWithTheirText() {
        val token = owner("ivy@example.test")
        val mark = api.newColleague(token, "mark@example.test")
        api.put(mark, "profile", """{"user":{"name":"Mark"}}""")
        val chat = api.newChat(token, "Marketing")
        api.newMessage(token, chat.id, "Mar quarterly numbers")
        val app = LaunchedApp(api, token).also { this.app = it }
        // The chats tab's toolbar has the search action.
        app.tap(R.id.menu_action1)
        app.waitFor { app.top is SearchScreen }
        app.tap(RuntimeEnvironment.getApplication().getString(R.string.search_hint))
        app.type("Mar")
        app.waitFor("the people and chats found") { app.texts().containsAll(listOf("Marketing", "Mark", "@mark")) }
        app.tap("Messages")
        app.waitFor { "Mar quarterly numbers" in app.texts() }
    }

    /** Global search → "pingo" → Messages, with 60 messages matching: dragged down, each comes once, newest first, down to the oldest. */
    @Test
    fun sixtyFoundMessagesPageInOnceEachDownToTheOldest() {
        val token = owner("rita@example.test")
        val chat = api.newChat(token, "Games")
        (1..60).forEach { api.newMessage(token, chat.id, "pingo number $it") }
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap(R.id.menu_action1)
        app.waitFor { app.top is SearchScreen }
        app.tap(RuntimeEnvironment.getApplication().getString(R.string.search_hint))
        app.type("pingo")
        app.tap("Messages")
        app.waitFor { "pingo number 60" in app.texts() }
        fun shown() = app.texts().mapNotNull { Regex("pingo number (\\d+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }
        val looks = mutableListOf(shown())
        app.waitFor("pingo number 1") { app.dragUp(); looks += shown(); 1 in looks.last() }
        repeat(3) { app.dragUp(); looks += shown() }
        // Each look shows a run of numbers, each once (a page again after the oldest would show 60 beside 1).
        assertTrue(looks.toString(), looks.all { it.isEmpty() || it.sortedDescending() == (it.max() downTo it.min()).toList() })
        assertEquals((1..60).toList(), looks.flatten().distinct().sorted())
        assertEquals(1, looks.last().min())
    }

    /** A link to a public chat one is not in: the chat opens with its message and "Join chat", which makes one a member. */
    @Test
    fun aPublicChatOpensFromItsLinkAndIsJoined() {
        val owner = owner("pat@example.test")
        val colleague = api.newColleague(owner, "sam@example.test").also { api.put(it, "profile", """{"user":{"name":"Sam"}}""") }
        val chat = api.newChat(owner, "Company news")
        api.put(owner, "chats/${chat.id}", """{"chat":{"public":true}}""")
        api.newMessage(owner, chat.id, "Welcome, all")
        val app = LaunchedApp(api, colleague, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { "Welcome, all" in (app.top as ChatScreen).texts() }
        app.waitFor { "Join chat" in app.texts() }
        app.tap("Join chat")
        app.waitFor { api.server.withState { state -> colleague.id in state.chats.getValue(chat.id).members } }
    }

    /**
     * A draft left in a chat, then the toolbar's "Public channels" → a channel one is not in: it opens with "Join chat",
     * which makes one a member and shows the composer at once, and then the composer sends.
     */
    @Test
    fun aPublicChannelFromTheToolbarIsJoinedAndWrittenIn() {
        val owner = owner("kim@example.test")
        val colleague = api.newColleague(owner, "lou@example.test").also { api.put(it, "profile", """{"user":{"name":"Lou"}}""") }
        api.newChat(owner, "Alpha", listOf(colleague.id))
        val channel = api.newChat(owner, "Company news")
        api.put(owner, "chats/${channel.id}", """{"chat":{"public":true}}""")
        val app = LaunchedApp(api, colleague).also { this.app = it }
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            fun composer() = (app.top as ChatScreen).view!!.requireViewById<RichMessageInput>(R.id.rich_message_input)
            app.waitFor { "Alpha" in app.texts() }
            app.tap("Alpha")
            app.waitFor { app.top is ChatScreen && composer().isShown }
            app.tap(composer().editText)
            app.type("half a thought")
            app.router.handleBack()
            app.tap(R.id.menu_action2)
            app.waitFor { "Company news" in app.texts() }
            app.tap("Company news")
            app.waitFor { app.top is ChatScreen && "Join chat" in app.texts() }
            // The user reads the channel a while first (longer than the app keeps a finished load to share).
            val read = System.currentTimeMillis() + 6_000
            app.waitFor("a while") { System.currentTimeMillis() > read }
            app.tap("Join chat")
            app.waitFor { composer().isShown }
            app.tap(composer().editText)
            app.type("Hello, all")
            app.tap(R.id.composer_send)
            app.waitFor { api.server.withState { state -> state.messages.values.any { it.chatId == channel.id && it.text == "Hello, all" } } }
        } finally {
            service.onDestroy()
        }
    }

    /** A thread's link (as its push carries it) opens the thread with its comments. */
    @Test
    fun aThreadOpenedFromItsLinkShowsItsComments() {
        val token = owner("uma@example.test")
        val chat = api.newChat(token, "Design")
        val rootId = Json.parseToJsonElement(api.newMessage(token, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val threadChatId = Json.parseToJsonElement(api.patch(token, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        api.newMessage(token, threadChatId, "Blue, like the site")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}?thread_message_id=$rootId").also { this.app = it }
        app.waitFor { "Blue, like the site" in (app.top as ChatScreen).texts() }
    }

    /** The rows of [messageId] in the open chat's list. */
    private fun LaunchedApp.rowsOf(messageId: Long) = (top as ChatScreen).view!!.requireViewById<RecyclerView>(R.id.recycler).adapter!!.let { adapter ->
        (0 until adapter.itemCount).mapNotNull { (adapter as FastAdapter<*>).getItem(it) as? FlaggedTask }.filter { it.task.message.id == messageId }
    }

    /** Bob's "Which colour?" in Design with [comments] in its thread, opened by finger from its chip: Bob, the root's id and the thread chat's id. */
    private fun openedThread(vararg comments: String): Triple<IdToken, Long, Long> {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(token, "Design", listOf(bob.id))
        val rootId = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val threadChatId = Json.parseToJsonElement(api.patch(bob, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        comments.forEach { api.newMessage(bob, threadChatId, it) }
        val app = LaunchedApp(api, token).also { this.app = it }
        val chip = "${comments.size} comments"
        app.tap("Design")
        app.waitFor { chip in app.texts() }
        app.tap(chip)
        app.waitFor("the thread alone") { app.top is ChatScreen && comments.last() in (app.top as ChatScreen).texts() && "Which colour?" in app.texts() && chip !in app.texts() }
        return Triple(bob, rootId, threadChatId)
    }

    /** Design → Bob's "Which colour?" → its "3 comments" chip; in the open thread Bob comments again: the root stays the thread's head, with no chip. */
    @Test
    fun aCommentLeavesTheOpenThreadsRootAsItWas() {
        val (bob, rootId, threadChatId) = openedThread("Blue", "Green", "Red")
        val app = app!!
        api.newMessage(bob, threadChatId, "Grey")
        app.waitFor("the root rebuilt") { "Grey" in app.texts() && app.rowsOf(rootId).any { it.task.message.threadMessagesCount == 4 } }
        app.idle(500)
        assertTrue(app.texts().toString(), app.texts().none { it.endsWith(" comment") || it.endsWith(" comments") })
    }

    /** Design → Bob's "Which colour?" → its "2 comments" chip; in the open thread Bob reacts 👍 to the root: the root stays the thread's head, with its reaction. */
    @Test
    fun aReactionLeavesTheOpenThreadsRootAsItWas() {
        val (bob, rootId) = openedThread("Blue", "Green")
        val app = app!!
        val before = app.texts()
        api.post(bob, "reactions", """{"message_id":$rootId,"code":"👍"}""")
        app.waitFor("the root's reaction") { "👍" in app.texts() }
        app.idle(500)
        assertEquals(before, app.texts() - setOf("👍", "1"))
    }

    /** Design open on Bob's "Which colour?"; Bob starts a thread on it and comments: the message shows "1 comment". */
    @Test
    fun aThreadStartedWhileTheChatIsOpenShowsItsChip() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(token, "Design", listOf(bob.id))
        val rootId = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap("Design")
        app.waitFor { "Which colour?" in app.texts() }
        val threadChatId = Json.parseToJsonElement(api.patch(bob, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        app.waitFor("the thread's event") { app.rowsOf(rootId).any { it.task.message.threadId != null } }
        api.newMessage(bob, threadChatId, "Blue")
        app.waitFor { "1 comment" in app.texts() }
    }

    /** A bot's message button "Fill report" opens its form: Send is off while the required field is empty, then sends it filled. */
    @Test
    fun aBotsFormFromItsButtonIsSentOnceTheRequiredFieldIsFilled() {
        val token = owner("bob@example.test")
        val chat = api.newChat(token, "General")
        // The bot's message with its button, and the form that the bot answers that button with.
        api.post(token, "messages?chat_id=${chat.id}", """{"message":{"text":"Report, please","markup":[],"buttons":[[{"text":"Fill report","data":"report"}]]}}""")
        api.server.withState { it.botViews["report"] = Json.parseToJsonElement(
            """{"title":"Report","close_text":"Close","submit_text":"Send","blocks":[{"type":"input","name":"summary","label":"Summary","required":true}]}""") as JsonObject }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { "Fill report" in app.texts() }
        app.tap("Fill report")
        app.waitFor { app.top is FormScreen && "Summary*" in app.texts() }
        assertFalse(app.enabled("Send"))
        app.tap("Summary*")
        app.type("All done")
        app.waitFor { app.enabled("Send") }
        app.tap("Send")
        app.waitFor { api.server.withState { state -> state.views.values.single().submitted?.get("summary")?.jsonPrimitive?.content == "All done" } }
    }

    /** A bot's form filled valid can still be changed (Plane → Train, Visa) before Send, and is locked while it sends. */
    @Test
    fun aValidFormsFieldsChangeUntilSendAndLockWhileItSends() {
        val token = owner("bob@example.test")
        val chat = api.newChat(token, "General")
        api.post(token, "messages?chat_id=${chat.id}", """{"message":{"text":"Trip, please","markup":[],"buttons":[[{"text":"Plan trip","data":"trip"}]]}}""")
        api.server.withState { it.botViews["trip"] = Json.parseToJsonElement(
            """{"title":"Trip","close_text":"Close","submit_text":"Send","blocks":[{"type":"input","name":"purpose","label":"Purpose","required":true},""" +
            """{"type":"radio","name":"transport","label":"Transport","options":[{"text":"Plane","value":"plane","checked":true},{"text":"Train","value":"train"}]},""" +
            """{"type":"checkbox","name":"extras","label":"Extras","options":[{"text":"Visa","value":"visa"}]}]}""") as JsonObject }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.tap("Plan trip")
        app.waitFor { app.top is FormScreen && "Purpose*" in app.texts() }
        app.tap("Purpose*")
        app.type("Conference")
        app.waitFor { app.enabled("Send") }
        app.tap("Train")
        app.tap("Visa")
        // The bot is slow to take the form: the server answers once the test lets it.
        val held = CountDownLatch(1)
        val answer = CountDownLatch(1)
        thread { api.server.withState { held.countDown(); answer.await() } }
        held.await()
        try {
            app.tap("Send")
            app.waitFor("the fields locked while it sends") { "Train" in app.texts() && !app.enabled("Train") && !app.enabled("Visa") }
        } finally {
            answer.countDown()
        }
        app.waitFor("the changed form on the server") { api.server.withState { state -> state.views.values.single().submitted?.toString() } ==
            """{"purpose":"Conference","transport":"train","extras":["visa"]}""" }
    }

    /** Others → Drafts: the draft's text is listed; a long-press copies its text, a tap opens its actions. */
    @Test
    fun theDraftsListShowsTheTextALongPressCopiesATapOpensActions() {
        val token = owner("dora@example.test")
        val chat = api.newChat(token, "Plans")
        api.post(token, "drafts", """{"draft":{"chat_id":${chat.id},"text":"see you at noon"}}""")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap(ItemCategory.OTHERS.id)
        val drafts = RuntimeEnvironment.getApplication().getString(R.string.menu_drafts)
        app.waitFor { drafts in app.texts() }
        app.tap(drafts)
        app.waitFor { "see you at noon" in app.texts() }
        // The text is a TextView (MarkupText) in the draft's row, which takes the taps: the row is tapped by its chat's name.
        app.tap("Plans", long = true)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("see you at noon", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        app.tap("Plans")
        app.waitFor { RuntimeEnvironment.getApplication().getString(R.string.drafts_send_now) in app.texts() }
    }

    /** Chat → a message → Pin, another → Pin: the pin bar counts both, and a tap on it opens the pinned list. */
    @Test
    fun aSecondPinIsCountedAndTheBarOpensTheList() {
        val token = owner("pia@example.test")
        val chat = api.newChat(token, "General")
        listOf("first note", "second note").forEach { api.newMessage(token, chat.id, it) }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        for (text in listOf("first note", "second note")) {
            app.waitFor { (app.top as ChatScreen).messageRow(text) != null }
            app.tap((app.top as ChatScreen).messageRow(text)!!)
            app.tap("Pin")
            app.waitFor { "Pinned message" in app.texts() || "Pinned messages" in app.texts() }
            // A user's pace: the next pin comes after the few seconds for which a load is shared.
            Thread.sleep(6000)
        }
        app.tap("Pinned messages")
        app.waitFor { app.top is PinnedMessagesScreen }
    }

    /** Chats → General → a message → "Mark important": the message shows the mark, "Important" beside it, and its sheet then offers "Unmark important", which takes the mark off on the server. */
    @Test
    fun unmarkImportantIsOfferedAfterAMarkAndTakesItOff() {
        val token = owner("ida@example.test")
        val chat = api.newChat(token, "General")
        api.newMessage(token, chat.id, "Budget approved")
        val app = LaunchedApp(api, token).also { this.app = it }
        fun marked() = api.server.withState { state -> state.important[token.id].orEmpty().isNotEmpty() }
        // The message's own row (not its indicators' row) once the list has settled with it marked.
        fun ChatScreen.markedRow(): View? = view!!.requireViewById<RecyclerView>(R.id.recycler).takeIf { !it.isAnimating && !it.isLayoutRequested }?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
                ((list.adapter as FastAdapter<*>).getItem(list.getChildAdapterPosition(row)) as? FlaggedTask)
                    ?.takeIf { it !is MessageIndicatorsItem }?.task?.message?.let { it.text == "Budget approved" && it.important } == true
            }
        }
        app.tap("General")
        app.waitFor { (app.top as? ChatScreen)?.messageRow("Budget approved") != null }
        app.tap((app.top as ChatScreen).messageRow("Budget approved")!!)
        app.tap("Mark important")
        app.waitFor("the mark on the server and in the chat") { marked() && (app.top as ChatScreen).markedRow() != null }
        app.waitFor("the mark named beside the message") { "Important" in app.texts() }
        assertFalse(app.texts().toString(), "Not sent" in app.texts())

        app.tap((app.top as ChatScreen).markedRow()!!)
        app.tap("Unmark important")
        app.waitFor("the mark off on the server") { !marked() }
    }

    /** Bob's "Budget draft ready" in General, with his 👍: on the screen his name is above the text, the reaction below it. */
    @Test
    fun aMessagesNameIsAboveItsTextAndItsReactionBelowIt() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val message = api.newMessage(bob, api.newChat(token, "General", listOf(bob.id)).id, "Budget draft ready")
        api.post(bob, "reactions", """{"message_id":${Json.parseToJsonElement(message).jsonObject["id"]},"code":"👍"}""")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap("General")
        // The message's rows by their kind, each with its top on the screen.
        fun tops() = (app.top as? ChatScreen)?.view?.findViewById<RecyclerView>(R.id.recycler)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.mapNotNull { row ->
                (list.adapter as FastAdapter<*>).getItem(list.getChildAdapterPosition(row))?.takeIf { (it as? FlaggedTask)?.task?.message?.text == "Budget draft ready" }
                    ?.let { it::class to IntArray(2).also(row::getLocationOnScreen)[1] }
            }.toMap()
        }.orEmpty()
        app.waitFor("the name, text and reaction rows") { tops().keys.containsAll(listOf(MessageUserHeaderItem::class, MessageTextItem::class, MessageLabelsItem::class)) }
        val tops = tops()
        assertTrue(tops.toString(), tops.getValue(MessageUserHeaderItem::class) < tops.getValue(MessageTextItem::class))
        assertTrue(tops.toString(), tops.getValue(MessageTextItem::class) < tops.getValue(MessageLabelsItem::class))
    }

    /** Bob's emoji-only "👍🎉" and his "After it" in General: the chat opens with both rows. */
    @Test
    fun aChatWithAnEmojiOnlyMessageOpensWithItsRows() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(token, "General", listOf(bob.id))
        api.newMessage(bob, chat.id, "👍🎉")
        api.newMessage(bob, chat.id, "After it")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap("General")
        app.waitFor("both rows") { (app.top as? ChatScreen)?.run { messageRow("👍🎉") != null && messageRow("After it") != null } == true }
    }

    /** Bob's run (a quote, a reaction) and Olga's own run sent by finger: each row starts on the screen in the column under its author's name. */
    @Test
    fun aRunsRowsStartInTheColumnUnderTheAuthorsName() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(token, "General", listOf(bob.id))
        val first = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Bob one")).jsonObject["id"]
        api.post(bob, "messages?chat_id=${chat.id}", """{"message":{"text":"Bob two","markup":[],"parent_message_id":$first}}""")
        api.post(bob, "reactions", """{"message_id":$first,"code":"👍"}""")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            for (text in listOf("Olga one", "Olga two")) {
                app.waitFor { app.top is ChatScreen }
                app.tap((app.top as ChatScreen).view!!.requireViewById<RichMessageInput>(R.id.rich_message_input).editText)
                app.type(text)
                app.tap(R.id.composer_send)
                app.waitFor { api.server.withState { state -> state.messages.values.any { it.text == text } } }
            }
        } finally { service.onDestroy() }
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Where each row's content starts: a name's or a text's first letter, the quote's box, the reaction's chip.
        fun starts() = views((app.top as ChatScreen).view!!.requireViewById<RecyclerView>(R.id.recycler)).filter { it.isShown && it.width > 0 }.mapNotNull { v ->
            val x = IntArray(2).also(v::getLocationOnScreen)[0]
            val text = (v as? TextView)?.text?.toString()
            when {
                v is ReactionView -> "chip" to x
                text?.startsWith("bob: ") == true -> "quote" to x
                text in listOf("bob", "Olga", "Bob one", "Bob two", "Olga one", "Olga two") -> text!! to x + (v as TextView).totalPaddingLeft
                else -> null
            }
        }.toMap()
        app.waitFor("the rows of both runs") { starts().size == 8 }
        assertEquals(starts().toString(), 1, starts().values.distinct().size)
    }

    /** Two messages pinned from Pia's other device; the chat's pin bar, tapped, opens the pinned list, its title the count. */
    @Test
    fun thePinnedListIsTitledWithItsCount() {
        val token = owner("pia@example.test")
        val chat = api.newChat(token, "General")
        listOf("first note", "second note").forEach {
            val id = Json.parseToJsonElement(api.newMessage(token, chat.id, it)).jsonObject["id"]!!.jsonPrimitive.long
            api.patch(token, "messages/$id/pin", "{}")
        }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "Pinned messages" in app.texts() }
        app.tap("Pinned messages")
        app.waitFor { app.top is PinnedMessagesScreen }
        app.waitFor("the title's count") { "2 pinned messages" in app.texts() }
    }

    /** "@Des" typed in a chat suggests the chat "Design" as a Chat, "Design news" as a Channel, the group tag "Designers" with its members. */
    @Test
    fun mentionSuggestionsSayChatChannelAndATagsMembers() {
        val token = owner("olga@example.test")
        val people = listOf("bob", "carl", "dan").map { api.newColleague(token, "$it@example.test") }
        val chat = api.newChat(token, "General", people.map { it.id })
        api.newChat(token, "Design")
        api.post(token, "chats", """{"chat":{"name":"Design news","channel":true,"member_ids":[]}}""")
        val tagId = Json.parseToJsonElement(api.post(token, "custom_properties/0/custom_tags", """{"custom_tag":{"name":"Designers","color":"#3366ff"}}"""))
            .jsonObject["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
        // The admin puts the three in the tag in the web panel, which the app doesn't have.
        api.server.withState { state -> state.tags.getValue(tagId).userIds += people.map { it.id } }
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen }
        app.tap((app.top as ChatScreen).view!!.requireViewById<RichMessageInput>(R.id.rich_message_input).editText)
        app.type("@Des")
        app.waitFor { listOf("Design", "Design news", "Designers").all { it in app.texts() } }
        app.waitFor("the rows' labels") { listOf("Chat", "Channel", "3 members").all { it in app.texts() } }
    }

    /** A chat's "Scheduled message" bar, tapped, puts the scheduled message in the composer to edit; leaving makes no plain draft of it. */
    @Test
    fun theScheduledBarEditsTheMessageAndLeavingMakesNoPlainDraft() {
        val token = owner("dora@example.test")
        val chat = api.newChat(token, "Plans")
        // Dora's other device scheduled a message for 1 January, 9:00 UTC.
        api.post(token, "drafts", """{"draft":{"chat_id":${chat.id},"text":"Happy new year","schedule":"0 9 1 1 *"}}""")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "Scheduled message" in app.texts() }
        app.tap("Scheduled message")
        app.waitFor { "Happy new year" in app.texts() }
        (app.router.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        app.waitFor { app.top !is ChatScreen }
        // Leaving's save reached the server within a second when it wrote the text as the chat's plain draft.
        api.call { delay(2000) }
        assertEquals(emptyList<String?>(), api.server.withState { state -> state.drafts.values.filter { it.body.string("schedule") == null }.map { it.body.string("text") } })
    }

    /** Others → Scheduled messages → the message → Edit: its chat opens with the text in the composer, and a change is saved to it. */
    @Test
    fun editFromOthersScheduledOpensTheChatWithTheMessageAndSavesTheChange() {
        val token = owner("dora@example.test")
        val chat = api.newChat(token, "Plans")
        api.post(token, "drafts", """{"draft":{"chat_id":${chat.id},"text":"Happy new year","schedule":"0 9 1 1 *"}}""")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap(ItemCategory.OTHERS.id)
        app.tap("Scheduled messages")
        app.waitFor { "Happy new year" in app.texts() }
        app.tap("Plans")
        app.waitFor { "Send now" in app.texts() }
        // A user's pace: the sheet has slid up before Edit is tapped.
        app.idle(2000)
        app.tap("Edit")
        fun composer() = app.activity.findViewById<RichMessageInput>(R.id.rich_message_input)?.takeIf { it.isShown }?.editText
        app.waitFor("the chat with the message in its composer") { app.screens().last() is ChatScreen && composer()?.text.toString() == "Happy new year" }
        app.tap(composer()!!)
        app.type("!")
        app.tap(R.id.composer_send)
        app.waitFor("the change in the scheduled message") {
            api.server.withState { state -> state.drafts.values.map { it.body.string("text") to it.body.string("schedule") } } == listOf("Happy new year!" to "0 9 1 1 *")
        }
    }

    /** A bot's link button: Cancel on "Open the link?" leaves the chat open; Open opens the link in the browser. */
    @Test
    fun cancelOnALinksConfirmationLeavesTheChatAndOpenOpensTheBrowser() {
        val token = owner("lin@example.test")
        val chat = api.newChat(token, "General")
        api.post(token, "messages?chat_id=${chat.id}", """{"message":{"text":"Docs are out","markup":[],"buttons":[[{"text":"Read docs","url":"https://example.com/docs"}]]}}""")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.tap("Read docs")
        app.waitFor { "Open the link?" in app.texts() }
        app.tap("Cancel")
        app.waitFor { "Open the link?" !in app.texts() }
        // The declined link's action is handled on the main thread within a moment of the tap.
        app.idle(1000)
        assertTrue("the chat still open after Cancel", app.top is ChatScreen)
        app.tap("Read docs")
        app.tap("Open")
        app.waitFor("the browser asked for the link") { shadowOf(app.activity).peekNextStartedActivity()?.data?.toString() == "https://example.com/docs" }
        assertTrue(app.top is ChatScreen)
    }

    /** The Threads tab from the launcher: its badge shows the server's unread threads; "read all" clears the marks, its icon and the badge. */
    @Test
    fun theThreadsBadgeShowsAtLaunchAndReadAllClearsIt() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val chat = api.newChat(bob, "Design", listOf(token.id))
        val rootId = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val threadChatId = Json.parseToJsonElement(api.patch(bob, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        api.newMessage(bob, threadChatId, "Blue, like the site")
        api.newMessage(bob, threadChatId, "Or green")
        val app = LaunchedApp(api, token).also { this.app = it }
        fun badge() = app.main.view?.findViewById<BottomNavigationView>(com.belbero.pachca.R.id.navigation)
            ?.getBadge(ItemCategory.THREADS.id)?.takeIf { it.isVisible }?.number
        app.waitFor("the threads tab's badge") { badge() == 2 }

        app.tap(ItemCategory.THREADS.id)
        app.waitFor { "Or green" in app.texts() && "New messages" in app.texts() }
        app.tap(threads.R.id.read_all)
        app.waitFor("the marks, the read-all icon and the badge gone") {
            "Or green" in app.texts() && "New messages" !in app.texts() && app.activity.findViewById<View>(threads.R.id.read_all)?.isShown != true && badge() == null
        }
    }

    /** A link to a chat of two colleagues, which the user can't see: the chat screen says "No access" (and nothing throws). */
    @Test
    fun aLinkToAChatOfTwoColleaguesShowsNoAccess() {
        val token = owner("olga@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val carl = api.newColleague(token, "carl@example.test")
        val chat = api.newChat(bob, "Salaries", listOf(carl.id))
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "No access" in app.texts() }
    }

    /** Chats tab → the personal folder's button → the direct messages screen → search "Carl": the direct chat he started is found. */
    @Test
    fun theDirectMessagesSearchFindsCarlsChat() {
        val token = owner("olga@example.test")
        val carl = api.newColleague(token, "carl@example.test").also { api.put(it, "profile", """{"user":{"name":"Carl"}}""") }
        val dan = api.newColleague(token, "dan@example.test").also { api.put(it, "profile", """{"user":{"name":"Dan"}}""") }
        // Carl starts his direct chat with Olga (stored under her name, as its creator sees it); Olga starts hers with Dan.
        fun dialog(from: IdToken, with: Long) = Json.parseToJsonElement(api.post(from, "chats", """{"chat":{"personal":true,"user_id":$with}}"""))
            .jsonObject["id"]!!.jsonPrimitive.long
        api.newMessage(carl, dialog(carl, token.id), "Lunch at noon?")
        api.newMessage(token, dialog(token, dan.id), "See you")
        val app = LaunchedApp(api, token).also { this.app = it }

        fun list() = (app.top as? MainScreen)?.childRouters?.flatMap { it.backstack }?.map { it.controller }
            ?.filterIsInstance<ChatsScreen>()?.firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler)
        fun settings() = list()?.let { list -> (0 until list.adapter!!.itemCount)
            .firstOrNull { ((list.adapter as FastAdapter<*>).getItem(it) as? ButtonItem)?.id == FolderButton.Settings }
            ?.let { list.findViewHolderForAdapterPosition(it)?.itemView } }
        app.waitFor("the personal folder's button") { settings() != null }
        app.tap(settings()!!)
        app.waitFor { app.top is DirectChatsScreen && "See you" in app.texts() && "Lunch at noon?" in app.texts() }
        app.tapToolbarIcon()
        app.tap("Search")
        app.type("Carl")
        app.waitFor("Carl's direct chat found") { "See you" !in app.texts() && "Lunch at noon?" in app.texts() }
    }
}
