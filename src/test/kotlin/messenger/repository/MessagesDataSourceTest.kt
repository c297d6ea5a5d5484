package messenger.repository

import actions2.UiAction
import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.messenger.component.ActionsComponent
import app.messenger.component.PinnedChatView
import app.attachment.AttachTask
import app.pendingmessage.PendingMessage
import app.json.joda.createJson
import app.sender.DeliveryStatus
import app.sender.OutboxQueue
import app.store.ProfileStore
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.SocketClient
import com.mikepenz.fastadapter.FastAdapter
import java.lang.reflect.Proxy
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.joda.time.DateTime
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transferowner2.asTask

/** A chat's message list (MessagesDataSource) filled from the stub server and kept up by the socket. */
@RunWith(RobolectricTestRunner::class)
class MessagesDataSourceTest {
    private val stub = StubApi()
    private val job = Job()
    private var socketClient: SocketClient? = null

    @After
    fun tearDown() {
        job.cancel()
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        stub.scope.cancel()
        stub.stop()
    }

    /** The chat component's chat and counter flows, from the app's ChatRepository (the list reads only these). */
    private fun chatComponent(koin: Koin, chatId: Long): PinnedChatView {
        val repository = koin.get<ChatRepository>()
        val chat = flow { repository.fetchOrLoadById(chatId).dataOrNull()?.let { emit(it) } }.shareIn(stub.scope, SharingStarted.Eagerly, 1)
        val counter = flow { repository.counter(chatId).dataOrNull()?.let { emit(it) } }.shareIn(stub.scope, SharingStarted.Eagerly, 1)
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PinnedChatView::class.java)) { _, method, _ ->
            when (method.name) {
                "chatFlow" -> chat
                "counterFlow" -> counter
                else -> throw UnsupportedOperationException(method.name)
            }
        } as PinnedChatView
    }

    private val noOutbox = object : OutboxQueue {
        override fun enqueue(message: Message, attachTasks: List<AttachTask>?, chatParameters: ChatParameters) = Job().apply { complete() }
        override fun addAttachment(attachTask: AttachTask) = Unit
        override fun cancel(uuid: String?) = Unit
        override fun remove(uuid: String?) = Unit
        override fun repeat(uuid: String) = Unit
        override fun observeMessages(chatParameters: ChatParameters) = flowOf(emptyList<PendingMessage>())
        override suspend fun fetchMessages(chatParameters: ChatParameters) = emptyList<PendingMessage>()
    }

    /** What the outbox reports pending (nothing, unless a test puts messages here). */
    private val pending = MutableStateFlow(emptyList<PendingMessage>())

    private val outbox = object : OutboxQueue by noOutbox {
        override fun observeMessages(chatParameters: ChatParameters) = pending
    }

    private val actions = object : ActionsComponent {
        private val flow = MutableSharedFlow<UiAction>(extraBufferCapacity = 16)
        override fun onAction(action: UiAction) { flow.tryEmit(action) }
        override fun getActions() = flow
    }

    /** The list as the chat screen shows it: attached to a RecyclerView through a FastAdapter. */
    private fun openList(koin: Koin, chatId: Long, recycler: RecyclerView = RecyclerView(RuntimeEnvironment.getApplication()), outboxQueue: OutboxQueue = outbox): MessagesDataSource {
        // The outbox's pending states are played by the test (nothing is sent from here).
        loadKoinModules(module { single<OutboxQueue> { outboxQueue } })
        val dataSource = MessagesDataSource(job, Long.MIN_VALUE, ChatParameters.PlainChat(chatId), actions, chatComponent(koin, chatId))
        recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.VERTICAL, true)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        dataSource.attach(recycler, adapter)
        return dataSource
    }

    // A message shows as several rows (author, text...), each holding its task: one text per message.
    private fun texts(dataSource: MessagesDataSource) = stub.call { dataSource.findMessages { true }.map { it.message.text }.distinct() }

    @Test
    fun aChatsMessagesLoadNewestFirst() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        listOf("one", "two", "three").forEach { stub.newMessage(token, chat.id, it) }
        val koin = stub.koin(token)

        val dataSource = openList(koin, chat.id)
        stub.call { while (dataSource.findMessages { true }.distinctBy { it.message.id }.size < 3) delay(20) }
        assertEquals(listOf("three", "two", "one"), texts(dataSource))
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPageOnce() {
        val token = stub.newWorkspaceOwner("dan@example.test")
        val chat = stub.newChat(token, "General")
        // More than the first page (30 messages around the last read one): the oldest 14 come only with the older page.
        (1..45).forEach { stub.newMessage(token, chat.id, "m$it") }
        val koin = stub.koin(token)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { itemAnimator = null }
        activity.setContentView(recycler, ViewGroup.LayoutParams(480, 800))

        val dataSource = openList(koin, chat.id, recycler)
        stub.call { while (dataSource.findMessages { true }.distinctBy { it.message.id }.size < 31) delay(20) }
        // The list's top (reverse layout: its last position) comes into view: the older page is loaded.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        stub.call { while (dataSource.findMessages { true }.distinctBy { it.message.id }.size < 45) delay(20) }

        // A message's rows sit together: each message once, newest first.
        val ids = stub.call { dataSource.findMessages { true }.map { it.message.id } }.fold(listOf<Long>()) { all, id -> if (all.lastOrNull() == id) all else all + id }
        assertEquals((45 downTo 1).map { "m$it" }, ids.map { id -> stub.server.withState { it.messages.getValue(id).text } })
    }

    @Test
    fun aMessagePostedElsewhereIsAddedOnTopThroughTheSocketAndDeletedWhole() {
        val token = stub.newWorkspaceOwner("bob@example.test")
        val ann = stub.newColleague(token, "ann@example.test")
        val chat = stub.newChat(token, "General", listOf(ann.id))
        stub.newMessage(token, chat.id, "first")
        val koin = stub.koin(token)
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to the stub's port.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(stub.server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        val me = stub.profile(token)
        // The profile is stored before the socket client reads it (DataStore drops a write that overlaps a new collector's first read).
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        stub.call { client.connectionState().first { it } }
        stub.call { while (!stub.server.isOnline(me.id)) delay(20) }

        val dataSource = openList(koin, chat.id)
        stub.call { while (dataSource.findMessages { true }.isEmpty()) delay(20) }
        // Posted past the app (as from another device): only the message.created event can tell it.
        val second = createJson().decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "second")).id
        stub.call { while (dataSource.findMessages { true }.distinctBy { it.message.id }.size < 2) delay(20) }
        assertEquals(listOf("second", "first"), texts(dataSource))
        // A colleague's message stands as her name's row and its text: message.deleted takes both away.
        stub.delete(ann, "messages/$second")
        stub.call { while (dataSource.findMessages { it.message.id == second }.isNotEmpty()) delay(20) }
        assertEquals(listOf("first"), texts(dataSource))
    }

    @Test
    fun aPendingMessageShowsWhileSendingAndGoesWhenRemoved() {
        val token = stub.newWorkspaceOwner("cat@example.test")
        val chat = stub.newChat(token, "General")
        stub.newMessage(token, chat.id, "first")
        val koin = stub.koin(token)
        val dataSource = openList(koin, chat.id)
        stub.call { while (dataSource.findMessages { true }.isEmpty()) delay(20) }

        val local = Message(id = -1L, uuid = "local-1", chatId = chat.id, text = "on its way", userId = token.id, createdAt = DateTime.now())
        val task = stub.call { local.asTask(stub.scope, koin) }
        val parameters = ChatParameters.PlainChat(chat.id)
        pending.value = listOf(PendingMessage(task, DeliveryStatus.SENDING, parameters))
        stub.call { while ("on its way" !in dataSource.findMessages { true }.map { it.message.text }) delay(20) }
        assertEquals(listOf("on its way", "first"), texts(dataSource))

        // Cancelled in the outbox: the list drops it.
        pending.value = listOf(PendingMessage(task, DeliveryStatus.REMOVE, parameters))
        stub.call { while ("on its way" in dataSource.findMessages { true }.map { it.message.text }) delay(20) }
        assertEquals(listOf("first"), texts(dataSource))
    }
}
