package app.chat.features

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import co.quateto.messenger.ChatScreen
import co.quateto.messenger.item.message.user.MessageTextItem
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.bootstrap.IdToken
import com.mikepenz.fastadapter.FastAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import stubserver.FileRecord
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.LaunchedApp

/** The chat screen's composer and message sheet as a user reaches them from a chat's link. */
@RunWith(RobolectricTestRunner::class)
class ChatComposerAndLinkTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    private val context = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private fun owner(email: String) = api.newWorkspaceOwner(email).also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }

    /** A 64 px square PNG. */
    private val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** [v]'s x in its window. */
    private fun x(v: View) = IntArray(2).also(v::getLocationInWindow)[0]

    private fun LaunchedApp.composer() = (top as ChatScreen).view!!.requireViewById<RichMessageInput>(R.id.rich_message_input)

    /** The text row of the chat's message with [text] once the list has laid it out (its photo's row takes its own long press). */
    private fun LaunchedApp.messageRow(text: String): View? {
        val list = (top as? ChatScreen)?.view?.findViewById<RecyclerView>(R.id.recycler) ?: return null
        val adapter = list.adapter as FastAdapter<*>
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (adapter.getItem(list.getChildAdapterPosition(it)) as? MessageTextItem)?.task?.message?.text == text }
    }

    /**
     * FileProvider keeps each authority's roots in a static map, made from the folders of the first test that used
     * it: the map is emptied so that this test's cache folder is the provider's.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The device's network: validated Wi-Fi (uploads wait for one). */
    private fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /** An image copied in another app (a content URI it lets others read), pasted into the composer, is sent with the message. */
    @Test
    fun anImagePastedIntoTheComposerIsSentWithTheMessage() {
        forgetFileProviderRoots()
        online()
        val token = owner("pat@example.test")
        val chat = api.newChat(token, "Photos")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        // The outbox's service, which the app has the system start (SenderLifecycleObserver).
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            app.waitFor { app.top is ChatScreen && app.composer().isShown }
            app.tap(app.composer().editText)
            val image = File(context.cacheDir, "sunset.png").apply {
                outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", image)
            clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "sunset", uri))
            // "Paste" of the field's text-selection toolbar.
            app.composer().editText.onTextContextMenuItem(android.R.id.paste)
            app.waitFor("the image in the composer") { "sunset.png" in app.texts() }
            app.type("the sunset")
            app.tap(R.id.composer_send)
            app.waitFor("the message with its image on the server") {
                api.server.withState { state -> state.messages.values.any { it.chatId == chat.id && it.text == "the sunset" && it.attaches.size == 1 } }
            }
        } finally {
            service.onDestroy()
            forgetFileProviderRoots()
        }
    }

    /** A message's long-press sheet → "Copy link": the link copied, opened later as the system opens it, shows the chat at that message. */
    @Test
    fun aMessagesCopiedLinkOpensTheChatAtTheMessage() {
        val token = owner("lin@example.test")
        val chat = api.newChat(token, "Budget")
        api.newMessage(token, chat.id, "Budget approved")
        var app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.messageRow("Budget approved") != null }
        app.tap(app.messageRow("Budget approved")!!, long = true)
        app.tap("Copy link")
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        app.close()
        this.app = null
        // The chat goes on: the message is far above its latest ones when the link is opened.
        repeat(80) { api.newMessage(token, chat.id, "later $it") }
        app = LaunchedApp(api, token, link).also { this.app = it }
        app.waitFor("the message laid out in the chat") { app.messageRow("Budget approved") != null }
    }

    /** Bob's photo → its sheet's "Forward" → Trips → send: the forwarded message in Trips carries the photo's file. */
    @Test
    fun aForwardedPhotoArrivesWithItsFile() {
        val token = owner("fay@example.test")
        val bob = api.newColleague(token, "bob@example.test")
        val photos = api.newChat(token, "Photos", listOf(bob.id))
        val trips = api.newChat(token, "Trips")
        // Bob's photo: in the storage, and in his message.
        val key = "attaches/files/${bob.id}/1/sunset.png"
        api.server.withState { it.files[key] = FileRecord(key, "sunset.png", "image/png", photo, bob.id) }
        api.post(bob, "messages?chat_id=${photos.id}", """{"message":{"text":"the sunset","markup":[],"files":[{"name":"sunset.png","key":"$key","size":${photo.size},"file_type":"image","width":64,"height":64,"thumb_key":null,"elsatro":null}]}}""")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${photos.id}").also { this.app = it }
        app.waitFor { app.messageRow("the sunset") != null }
        app.tap(app.messageRow("the sunset")!!, long = true)
        app.tap("Forward")
        app.tap("Trips")
        // The bottom panel grows in from the screen's bottom edge (its settings button passes the send button's place).
        app.waitFor { "Forwarded with the sender's name" in app.texts() }
        app.idle(1000)
        // The bottom panel's send button: the icon without text at the screen's bottom right (the sender's settings are above it).
        val screen = app.activity.window.decorView
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInWindow.bottom > screen.height * 0.97f && it.boundsInWindow.left > screen.width * 0.7f }
        app.waitFor("the forwarded photo on the server") {
            api.server.withState { state -> state.messages.values.any { it.chatId == trips.id && it.forwarding != null && it.attaches.map { a -> a.key } == listOf(key) } }
        }
    }

    /** Carl's "minutes.pdf" (310 B) in General: its card shows the file's name and size. */
    @Test
    fun aFilesCardShowsItsNameAndSize() {
        val token = owner("fay@example.test")
        val carl = api.newColleague(token, "carl@example.test")
        val chat = api.newChat(token, "General", listOf(carl.id))
        val key = "attaches/files/${carl.id}/1/minutes.pdf"
        api.server.withState { it.files[key] = FileRecord(key, "minutes.pdf", "application/pdf", ByteArray(310), carl.id) }
        api.post(carl, "messages?chat_id=${chat.id}", """{"message":{"text":"the minutes","markup":[],"files":[{"name":"minutes.pdf","key":"$key","size":310,"file_type":"file","width":null,"height":null,"thumb_key":null,"elsatro":null}]}}""")
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap("General")
        app.waitFor("the file's name and size laid out on its card") { (app.width("minutes.pdf") ?: 0) > 0 && (app.width("310 B") ?: 0) > 0 }
    }

    /** Bob's message [text] with the file [name] ([mime]; an image 64 px square) in Design, forwarded by him to General: General's id. */
    private fun forwardedByBob(token: IdToken, text: String, name: String, mime: String, bytes: ByteArray): Long {
        val bob = api.newColleague(token, "bob@example.test")
        val design = api.newChat(token, "Design", listOf(bob.id))
        val chat = api.newChat(token, "General", listOf(bob.id))
        val key = "attaches/files/${bob.id}/1/$name"
        api.server.withState { it.files[key] = FileRecord(key, name, mime, bytes, bob.id) }
        val (type, side) = if (mime.startsWith("image/")) "image" to "64" else "file" to "null"
        api.post(bob, "messages?chat_id=${design.id}", """{"message":{"text":"$text","markup":[],"files":[{"name":"$name","key":"$key","size":${bytes.size},"file_type":"$type","width":$side,"height":$side,"thumb_key":null,"elsatro":null}]}}""")
        val id = api.server.withState { state -> state.messages.values.single { it.chatId == design.id }.id }
        api.post(bob, "messages/forward", """{"message_ids":[$id],"chat_ids":[${chat.id}]}""")
        return chat.id
    }

    /** Bob forwards his "minutes.pdf" from Design to General: its card shows the file's name, and the author and source lines start in the forwarded text's column. */
    @Test
    fun aForwardedFilesCardAndLinesStandInTheTextsColumn() {
        val token = owner("fay@example.test")
        val chat = forwardedByBob(token, "the minutes", "minutes.pdf", "application/pdf", ByteArray(310))
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/$chat").also { this.app = it }
        app.waitFor("the source line") { app.texts().any { it.startsWith("Design — ") } }
        app.idle(1000)
        val list = (app.top as ChatScreen).view!!.requireViewById<RecyclerView>(R.id.recycler)
        val author = (0 until list.childCount).map(list::getChildAt).single { list.getChildViewHolder(it).itemViewType == R.id.forward_author_item }
        val marker = x(app.view(R.id.forward_marker))
        assertEquals(listOf(true, marker, marker), listOf((app.width("minutes.pdf") ?: 0) > 0, x(author.requireViewById(R.id.avatar)), x(app.view(R.id.info))))
    }

    /** Bob forwards his photo from Design to General: the photo starts right of its forward marker, as a forwarded text does. */
    @Test
    fun aForwardedPhotoStandsRightOfItsMarker() {
        val token = owner("fay@example.test")
        val chat = forwardedByBob(token, "the sunset", "sunset.png", "image/png", photo)
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/$chat").also { this.app = it }
        app.waitFor("the forwarded photo laid out") { app.view<View>(R.id.imageView).width > 0 && app.view<View>(R.id.forwardMarker).height > 0 }
        val marker = app.view<View>(R.id.forwardMarker)
        assertEquals(x(marker) + (8 * context.resources.displayMetrics.density).toInt(), x(app.view(R.id.imageView)))
    }

    /** A keyboard's composing text and typing in the middle of the text give what was typed, the cursor where it typed. */
    @Test
    fun aKeyboardsComposingAndMidTextTypingGiveTheTextTyped() {
        val token = owner("kay@example.test")
        val chat = api.newChat(token, "Notes")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && app.composer().isShown }
        val field = app.composer().editText
        app.tap(field)
        val keyboard = field.onCreateInputConnection(EditorInfo())!!
        // A predictive keyboard composes the word letter by letter, then takes it.
        "world".indices.forEach {
            keyboard.setComposingText("world".substring(0, it + 1), 1)
            app.idle()
        }
        keyboard.finishComposingText()
        app.idle()
        assertEquals("world", field.text.toString())
        keyboard.commitText(" ac", 1)
        app.idle()
        keyboard.setSelection(7, 7)
        app.idle()
        keyboard.commitText("b", 1)
        app.idle()
        keyboard.commitText("x", 1)
        app.idle()
        assertEquals("world abxc", field.text.toString())
        assertEquals(9, field.selectionStart)
    }
}
