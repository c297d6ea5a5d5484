package discussions.repository

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.discussions.chats.ChatsViewModel
import app.listcontroller.DecoratedItem
import app.store.ProfileStore
import co.quateto.discussions.item.ChatItem
import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.chat.ChatRepository
import co.quateto.discussions.item.FolderItem
import com.belbero.socket.SocketClient
import com.mikepenz.fastadapter.FastAdapter
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list (ChatsViewModel's ChatsDataSource) applying a socket event through ChatEventHandler. */
@RunWith(RobolectricTestRunner::class)
class ChatEventHandlerTest {
    private val stub = StubApi()
    private var socketClient: SocketClient? = null
    private var viewModel: ChatsViewModel? = null

    @After
    fun tearDown() {
        viewModel?.destroy()
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        stub.scope.cancel()
        stub.stop()
    }

    /** Runs the main looper until [done] holds (or about 30 seconds have passed). */
    private fun idleUntil(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** The chat list of [token]'s user as the chats tab binds it, with the app's socket connected to the stub server. */
    private fun openList(token: IdToken): FastAdapter<DecoratedItem<*>> {
        val koin = stub.koin(token)
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(stub.server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        val me = stub.profile(token)
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        stub.call { client.connectionState().first { it } }
        stub.call { while (!stub.server.isOnline(me.id)) delay(20) }

        val chats = koin.get<ChatsViewModel>().also { viewModel = it }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        chats.store.bindTo(recycler, adapter)
        return adapter
    }

    @Test
    fun aFolderMadeElsewhereShowsInTheList() {
        val token = stub.newWorkspaceOwner("ola@example.test")
        stub.newChat(token, "General")
        val adapter = openList(token)

        // The adapter's count can run ahead of its items while an update is applied: such a read counts as none.
        fun folderTitles() = runCatching { (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FolderItem)?.folder?.title } }
            .getOrDefault(emptyList())
        idleUntil { folderTitles().isNotEmpty() }
        assertTrue(folderTitles().isNotEmpty() && "Clients" !in folderTitles())

        // Made past the app (as from another device): only the folder.created event can tell it.
        val request = Request.Builder().url("${stub.server.baseUrl}/api/v3/menu/folders")
            .post("""{"folder":{"title":"Clients"}}""".toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        OkHttpClient().newCall(request).execute().close()

        idleUntil { "Clients" in folderTitles() }
        assertTrue(folderTitles().toString(), "Clients" in folderTitles())
    }

    /** A message in a chat past the loaded page whose data can't be had, then the chat hidden: later events still apply. */
    @Test
    fun aHiddenChatWithoutDataHoldsUpNoLaterEvent() {
        val token = stub.newWorkspaceOwner("oda@example.test")
        // One chat more than the first page of the team folder holds; the oldest is past it.
        val chats = (0..20).map { stub.newChat(token, "Room $it") }
        val adapter = openList(token)
        fun chatIds() = runCatching { (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? ChatItem)?.task?.chatId } }
            .getOrDefault(emptyList())
        idleUntil { chats[1].id in chatIds() }
        assertTrue(chats[0].id !in chatIds())
        // From here the server refuses the app's chats-by-id requests, and no chat of an earlier test (the same ids) is cached.
        GlobalContext.get().get<ChatRepository>().clear()
        GlobalContext.get().get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (request.url.pathSegments.lastOrNull() == "chats" && "ids[]" in request.url.parameters.names()) request.url.pathSegments += "missing"
            execute(request)
        }

        // Written to and then hidden from another device, then a message in a chat on the page.
        stub.newMessage(token, chats[0].id, "Hello")
        idleUntil { chatIds().firstOrNull() == chats[0].id }
        stub.patch(token, "chats/${chats[0].id}/hide", "{}")
        stub.newMessage(token, chats[10].id, "Later")

        idleUntil { chatIds().firstOrNull() == chats[10].id }
        assertEquals(chats[10].id, chatIds().firstOrNull())
    }
}
