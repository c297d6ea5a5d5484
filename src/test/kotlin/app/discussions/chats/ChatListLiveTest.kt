package app.discussions.chats

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import app.main.MainScreen
import app.model.ItemCategory
import co.quateto.discussions.item.ChatItem
import coil3.result
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.images.drawable.LetterDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mikepenz.fastadapter.FastAdapter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.LaunchedApp

/** The chats tab from the launcher follows the server live: a colleague's chat and message, read and unread. */
@RunWith(RobolectricTestRunner::class)
class ChatListLiveTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private fun LaunchedApp.list() = (top as? MainScreen)?.childRouters?.flatMap { it.backstack }?.map { it.controller }
        ?.filterIsInstance<ChatsScreen>()?.firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler)

    private fun LaunchedApp.position(chatId: Long): Int = (list()!!.adapter as FastAdapter<*>).let { adapter ->
        (0 until adapter.itemCount).indexOfFirst { (adapter.getItem(it) as? ChatItem)?.task?.chatId == chatId }
    }

    private fun LaunchedApp.item(chatId: Long) = (list()!!.adapter as FastAdapter<*>).getItem(position(chatId)) as ChatItem

    private fun LaunchedApp.row(chatId: Long) = list()!!.findViewHolderForAdapterPosition(position(chatId))!!.itemView

    /** The count on [chatId]'s row ("" for a chat marked unread), null when it shows none. */
    private fun LaunchedApp.counter(chatId: Long) = row(chatId).findViewById<TextView>(R.id.counter)!!.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun LaunchedApp.badge() = top!!.view!!.findViewById<BottomNavigationView>(com.belbero.pachca.R.id.navigation)!!
        .getBadge(ItemCategory.DISCUSSIONS.id)?.takeIf { it.isVisible }?.number

    private lateinit var token: IdToken
    private lateinit var bob: IdToken
    private var general = 0L
    private var random = 0L

    /** The app with General, where colleague Bob wrote one message, and the user's own Random above it. */
    private fun start(): LaunchedApp {
        token = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        bob = api.newColleague(token, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob"}}""") }
        general = api.newChat(token, "General", listOf(bob.id)).id
        api.newMessage(bob, general, "hello")
        random = api.newChat(token, "Random").id
        val app = LaunchedApp(api, token).also { this.app = it }
        app.waitFor { app.counter(general) == "1" }
        return app
    }

    @Test
    fun aColleaguesMessageAndNewChatChangeTheRows() {
        val app = start()
        api.newMessage(bob, general, "news")
        app.waitFor { app.counter(general) == "2" && app.position(general) < app.position(random) }
        val sales = api.newChat(bob, "Sales", listOf(token.id))
        app.waitFor { app.position(sales.id) >= 0 }
    }

    /** After the list reloaded its chats (a colleague's new chat), a chat's row still follows read and unread. */
    @Test
    fun markAsReadAndUnreadChangeTheRowAndTheTabBadge() {
        val app = start()
        app.waitFor { app.badge() == 1 }
        val sales = api.newChat(bob, "Sales", listOf(token.id))
        // The rows shown again, moved down under the new one; a long press waits for the row's chat, count and permissions.
        app.waitFor { app.position(sales.id) >= 0 && app.row(general).findViewById<TextView>(R.id.name)!!.text == "General" &&
            app.counter(general) == "1" && app.item(general).task.let { it.value != null && it.permissionsTask.value != null } }
        app.tap("General", long = true)
        app.waitFor { "Mark as read" in app.texts() }
        app.tap("Mark as read")
        app.waitFor { app.counter(general) == null && app.badge() == null }
        app.tap("General", long = true)
        app.waitFor { "Mark as unread" in app.texts() }
        app.tap("Mark as unread")
        app.waitFor { app.counter(general) == "" && app.badge() == 1 }
    }

    /** [drawable] drawn at 40 px square. */
    private fun pixels(drawable: Drawable) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).also {
        drawable.setBounds(0, 0, 40, 40)
        drawable.draw(Canvas(it))
    }

    /** What [chatId]'s row shows as its avatar, once its picture's load has ended. */
    private fun LaunchedApp.avatar(chatId: Long) = row(chatId).findViewById<ImageView>(R.id.avatar)!!.takeIf { it.result != null }?.let { pixels(it.drawable) }

    /** Bob sets a red picture for [chatId] from his own device. */
    private fun uploadPicture(chatId: Long) {
        val png = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { graphics.run { color = java.awt.Color.RED; fillRect(0, 0, 40, 40) } }, "png", out)
        }.toByteArray()
        val upload = Request.Builder().url("${api.server.baseUrl}/api/v3/chats/$chatId/avatar")
            .header("Authorization", "Bearer ${bob.jwt}").header("user-id", bob.id.toString())
            .put(MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "picture.png", png.toRequestBody("image/png".toMediaType())).build())
            .build()
        OkHttpClient().newCall(upload).execute().use { check(it.isSuccessful) { it.toString() } }
    }

    /** A chat's uploaded picture shows on its row, one uploaded while the list is open too; a chat without one shows its letters on its own colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the avatars' pixels
    fun rowsShowTheChatsPictureOrItsLettersOnItsColour() {
        token = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        bob = api.newColleague(token, "bob@example.test")
        val design = api.newChat(bob, "Design", listOf(token.id)).id
        uploadPicture(design)
        random = api.newChat(bob, "Random", listOf(token.id)).id
        val app = LaunchedApp(api, token).also { this.app = it }
        fun red(chatId: Long) = app.avatar(chatId)?.getPixel(20, 20) == Color.RED
        app.waitFor("Design's picture") { red(design) }

        val chat = api.server.withState { it.chats.getValue(random).view(token.id) }
        val letters = pixels(LetterDrawable(app.activity, chat.avatarLetters, chat.avatarColor!!))
        app.waitFor("Random's letters on its colour") { app.avatar(random)?.sameAs(letters) == true }
        uploadPicture(random)
        app.waitFor("Random's new picture") { red(random) }
    }
}
