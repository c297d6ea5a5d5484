package co.quateto.messenger

import androidx.activity.ComponentActivity
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import com.belbero.messenger.input.RichMessageInput
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.ChatParameters
import com.mikepenz.fastadapter.FastAdapter
import gallery.SubsamplingGalleryScreen
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** The chat screen's parts that its rewrite dropped, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenPartsTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private fun person(token: IdToken, name: String) = token.also { api.put(it, "profile", """{"user":{"name":"$name"}}""") }

    private val olga by lazy { person(api.newWorkspaceOwner("olga@example.test"), "Olga") }

    private fun ChatScreen.texts(): List<String?> {
        val adapter = view!!.requireViewById<RecyclerView>(R.id.recycler).adapter as FastAdapter<*>
        return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }
    }

    /** A thread's "⋮": "Mark as unread" marks it on the server, "Mark as read" reads it, "Show all replies" shows it from its first reply. */
    @Test
    fun theThreadSheetMarksUnreadReadsAndShowsAllReplies() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        val chat = api.newChat(bob, "Design", listOf(olga.id))
        val rootId = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val threadChatId = Json.parseToJsonElement(api.patch(bob, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        repeat(80) { api.newMessage(bob, threadChatId, "reply $it") }
        // Olga has read the thread on her other device.
        api.put(olga, "chats/$threadChatId/read", "{}")
        fun counter() = api.server.withState { state -> state.counter(state.chats.getValue(threadChatId), olga.id) }
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        fun openThread() {
            app.waitFor { (app.top as? ChatScreen)?.texts()?.contains("Which colour?") == true }
            app.tap("80 comments")  // the root message's thread label
            app.waitFor("the thread at its last reply") {
                (app.top as? ChatScreen)?.takeIf { it.chatParameters is ChatParameters.ThreadChat }?.texts()?.contains("reply 79") == true
            }
        }
        fun thread() = app.top as ChatScreen
        openThread()

        app.tapToolbarIcon()
        app.tap("Mark as unread")
        app.waitFor("the thread marked unread on the server") { counter().unread }
        // The sheet offers what the thread's counter was as it opened: back in the chat, the thread again.
        (app.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        openThread()
        app.tapToolbarIcon()
        app.tap("Mark as read")
        app.waitFor("the thread read on the server") { !counter().unread && counter().unreadMessageCount == 0 }
        assertFalse("reply 0" in thread().texts())
        app.tapToolbarIcon()
        app.tap("Show all replies")
        app.waitFor("the thread from its first reply") { "reply 0" in thread().texts() }
    }

    /** A channel Olga can only read: "Mute" mutes it on the server and then reads "Unmute", whose tap unmutes it. */
    @Test
    fun aReadOnlyChannelsMuteButtonMutesAndUnmutes() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        val channel = Json.parseToJsonElement(api.post(bob, "chats", """{"chat":{"name":"Company news","channel":true,"member_ids":[${olga.id}]}}"""))
            .jsonObject["id"]!!.jsonPrimitive.long
        api.newMessage(bob, channel, "Office closed on Friday")
        fun muted() = api.server.withState { it.chats.getValue(channel).members.getValue(olga.id).muted }
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/$channel").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "Mute" in app.texts() }
        app.tap("Mute")
        app.waitFor("the channel muted, the button reading Unmute") { muted() && app.enabled("Unmute") }
        app.tap("Unmute")
        app.waitFor("the channel unmuted, the button reading Mute") { !muted() && "Mute" in app.texts() }
    }

    /** A thread's "⋮" → "Turn notifications off": the thread is muted on the server. */
    @Test
    fun theThreadSheetMutesTheThread() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        val chat = api.newChat(bob, "Design", listOf(olga.id))
        val rootId = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        val threadChatId = Json.parseToJsonElement(api.patch(bob, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        api.newMessage(bob, threadChatId, "Blue")
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { (app.top as? ChatScreen)?.texts()?.contains("Which colour?") == true }
        app.tap("1 comment")  // the root message's thread label
        app.waitFor("the thread") { (app.top as? ChatScreen)?.takeIf { it.chatParameters is ChatParameters.ThreadChat }?.texts()?.contains("Blue") == true }
        app.tapToolbarIcon()
        app.tap("Turn notifications off")
        app.waitFor("the thread muted on the server") {
            api.server.withState { it.chats.getValue(threadChatId).members[olga.id]?.muted == true }
        }
    }

    /** The message field's hint names the chat: the person (with their status emoji) in a direct chat, "Post to …" in a channel. */
    @Test
    fun theMessageHintNamesTheDirectChatsPersonAndTheChannel() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        api.post(bob, "profile/statuses", """{"status":{"emoji":"🌴","title":"On holiday"}}""")
        val dialog = Json.parseToJsonElement(api.post(olga, "chats", """{"chat":{"personal":true,"user_id":${bob.id}}}""")).jsonObject["id"]!!.jsonPrimitive.long
        api.post(olga, "chats", """{"chat":{"name":"Company news","channel":true,"member_ids":[]}}""")
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/$dialog").also { this.app = it }
        fun hint() = (app.top as? ChatScreen)?.view?.findViewById<RichMessageInput>(R.id.rich_message_input)?.editText?.hint?.toString()
        app.waitFor("the direct chat's hint") { hint() == "Message Bob 🌴" }

        (app.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        app.tap("Company news")
        app.waitFor("the channel's hint") { hint() == "Post to Company news" }
    }

    /** A chat's picture, set by a colleague: the toolbar's avatar opens it in the gallery. */
    @Test
    fun theToolbarsAvatarOpensTheChatsPicture() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        val chat = api.newChat(bob, "Design", listOf(olga.id))
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val upload = Request.Builder().url("${api.server.baseUrl}/api/v3/chats/${chat.id}/avatar")
            .header("Authorization", "Bearer ${bob.jwt}").header("user-id", bob.id.toString())
            .put(MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "design.png", png.toRequestBody("image/png".toMediaType())).build())
            .build()
        OkHttpClient().newCall(upload).execute().use { check(it.isSuccessful) { it.toString() } }
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "Design" in app.texts() }

        // The avatar: the icon with no text in the top bar, left of the title (the back arrow is at the far left).
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInRoot.top < 300 && it.boundsInRoot.left in 30f..200f }
        // The gallery's page of the picture, titled with the chat's name.
        fun galleryTexts() = ((app.top as? SubsamplingGalleryScreen)?.view as? ViewGroup)?.getChildAt(0).let { it as? RootForTest }
            ?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        app.waitFor("the chat's picture in the gallery") { "Design" in galleryTexts() }
        // The gallery's bar (back, ⋮) is at the top of the screen, not over the middle of the picture.
        val icons = ((app.top as SubsamplingGalleryScreen).view as ViewGroup).getChildAt(0).let { it as RootForTest }.semanticsOwner
            .getAllSemanticsNodes(mergingEnabled = false).filter { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text) == null }
        assertTrue(icons.map { it.boundsInRoot }.toString(), icons.isNotEmpty() && icons.all { it.boundsInRoot.bottom < 150f })
    }

    /** Bob's message of four years ago and his one of today fall on the same day of the year: today's has its own date header. */
    @Test
    fun aMessageOnTheSameDayOfAnotherYearHasItsOwnDateHeader() {
        val bob = person(api.newColleague(olga, "bob@example.test"), "Bob")
        val chat = api.newChat(bob, "Design", listOf(olga.id))
        val old = Json.parseToJsonElement(api.newMessage(bob, chat.id, "Old plan")).jsonObject["id"]!!.jsonPrimitive.long
        // Four years back keeps the day of the year (a leap year comes every four).
        api.server.withState { it.messages[old] = it.messages.getValue(old).run { copy(createdAt = createdAt.minusYears(4)) } }
        api.newMessage(bob, chat.id, "New plan")
        val app = LaunchedApp(api, olga, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { (app.top as? ChatScreen)?.texts()?.containsAll(listOf("Old plan", "New plan")) == true }
        app.waitFor("today's date header") { "Today" in app.texts() }
    }
}
