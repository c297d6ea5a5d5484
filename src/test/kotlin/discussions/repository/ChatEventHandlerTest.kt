package discussions.repository

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.discussions.chats.ChatsViewModel
import app.listcontroller.DecoratedItem
import app.store.ProfileStore
import co.quateto.discussions.item.FolderItem
import com.belbero.socket.SocketClient
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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

    @Test
    fun aFolderMadeElsewhereShowsInTheList() {
        val token = stub.newWorkspaceOwner("ola@example.test")
        stub.newChat(token, "General")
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
}
