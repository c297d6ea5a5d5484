package app.discussions.chats

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.repository2.BootstrapRepository
import app.listcontroller.DecoratedItem
import co.quateto.discussions.item.ChatItem
import co.quateto.discussions.item.FolderItem
import co.quateto.discussions.item.InviteEmployeesItem
import com.belbero.model.folder.FolderChat
import com.belbero.model.folder.FolderKind
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import melvezo.FolderRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import actions2.EmptyAction
import actions2.SnackbarAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.list.ListState
import kotlinx.coroutines.launch

/** The chat list tab: the folders and chats that the stubs/ server returns, as the tab's rows. */
@RunWith(RobolectricTestRunner::class)
class ChatsViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** Runs the main looper until [done] holds (or about 30 seconds have passed). */
    private fun idleUntil(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** The tab's rows as an activity shows them. */
    private fun showList(viewModel: ChatsViewModel): FastAdapter<DecoratedItem<*>> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        viewModel.store.bindTo(recycler, adapter)
        return adapter
    }

    /**
     * The long-press actions on a chat row, as the stub server keeps them: mute, pin and hide are set
     * for the user, archive for the chat, leave takes the user out (the rows follow the socket's events).
     */
    @Test
    fun aChatMutedPinnedHiddenArchivedAndLeftFromTheListIsSoOnTheServer() {
        val token = api.newWorkspaceOwner("max@example.test")
        val chat = api.newChat(token, "General")
        val viewModel = api.koin(token).get<ChatsViewModel>()
        fun member() = api.server.withState { it.chats.getValue(chat.id).members[token.id] }

        assertEquals(EmptyAction, api.call { viewModel.switchNotifications(chat.id, false) })
        assertEquals(EmptyAction, api.call { viewModel.switchPin(chat.id, false) })
        api.call { viewModel.hideChat(chat.id, chat.name) }
        api.call { viewModel.switchArchive(FolderChat(chat.id, chat.name, avatarLetters = "G")) }
        assertTrue(member()!!.muted && member()!!.favorited && member()!!.hidden)
        assertTrue(api.server.withState { it.chats.getValue(chat.id).archived })
        assertTrue(api.call { viewModel.leaveChat(chat.id, chat.name) } is SnackbarAction)
        assertNull(member())
        viewModel.destroy()
    }

    /** A chat pinned from its actions shows on top of the list (the pinned folder has no header row) with its pin. */
    @Test
    fun aPinnedChatShowsOnTopWithItsPin() {
        val token = api.newWorkspaceOwner("pia@example.test")
        val chat = api.newChat(token, "General")
        val viewModel = api.koin(token).get<ChatsViewModel>()
        val adapter = showList(viewModel)
        // The adapter's count can run ahead of its items while an update is applied: such a read counts as none.
        fun items() = runCatching { (0 until adapter.itemCount).map { adapter.getItem(it) } }.getOrDefault(emptyList())
        idleUntil { items().any { (it as? ChatItem)?.task?.chatId == chat.id } }

        assertEquals(EmptyAction, api.call { viewModel.switchPin(chat.id, false) })
        fun pinnedOnTop() = items().takeWhile { it !is FolderItem }.filterIsInstance<ChatItem>()
            .any { it.task.value?.let { shown -> shown.id == chat.id && shown.pinned } == true }
        idleUntil { pinnedOnTop() }
        assertTrue(pinnedOnTop())
        viewModel.destroy()
    }

    /** "Mark read" in a folder's sheet reads every chat of the folder on the server. */
    @Test
    fun aFolderMarkedReadHasItsChatsReadOnTheServer() {
        val token = api.newWorkspaceOwner("uma@example.test")
        val colleague = api.newColleague(token, "vic@example.test")
        val chat = api.newChat(token, "General", listOf(colleague.id))
        api.newMessage(colleague, chat.id, "Hello")
        val koin = api.koin(token)
        val team = (api.call { koin.get<FolderRepository>().allFolders(true) } as Result.Success).data.single { it.kind == FolderKind.TEAM }
        val viewModel = koin.get<ChatsViewModel>()
        fun unread() = api.server.withState { state -> state.counter(state.chats.getValue(chat.id), token.id).unreadMessageCount }
        assertEquals(1, unread())

        assertEquals(EmptyAction, api.call { viewModel.markFolderRead(team.id) })
        assertEquals(0, unread())
        viewModel.destroy()
    }

    /** A chat's "read" and "mark unread" actions in the list: its messages are read, then it is marked unread, on the server. */
    @Test
    fun aChatReadAndThenMarkedUnreadFromTheListIsSoOnTheServer() {
        val token = api.newWorkspaceOwner("ora@example.test")
        val colleague = api.newColleague(token, "pia@example.test")
        val chat = api.newChat(token, "General", listOf(colleague.id))
        api.newMessage(colleague, chat.id, "Hello")
        val viewModel = api.koin(token).get<ChatsViewModel>()
        fun counter() = api.server.withState { state -> state.counter(state.chats.getValue(chat.id), token.id) }
        assertEquals(1, counter().unreadMessageCount)

        assertEquals(EmptyAction, api.call { viewModel.readChat(chat.id) })
        assertEquals(0 to false, counter().let { it.unreadMessageCount to it.unread })
        assertEquals(EmptyAction, api.call { viewModel.markUnread(chat.id) })
        assertTrue(counter().unread)
        viewModel.destroy()
    }

    /** A folder's row collapses and expands it: its chats leave the list and come back. */
    @Test
    fun aCollapsedFolderHidesItsChats() {
        val token = api.newWorkspaceOwner("ola@example.test")
        val chat = api.newChat(token, "General")
        val viewModel = api.koin(token).get<ChatsViewModel>()
        val adapter = showList(viewModel)
        // The adapter's count can run ahead of its items while an update is applied: such a read counts as none.
        fun items() = runCatching { (0 until adapter.itemCount).map { adapter.getItem(it) } }.getOrDefault(emptyList())
        idleUntil { items().any { (it as? ChatItem)?.task?.chatId == chat.id } }
        val team = items().filterIsInstance<FolderItem>().single { it.folder.kind == FolderKind.TEAM }

        viewModel.switchFolder(team.folder.id, false)
        fun collapsed() = items().let { rows -> rows.any { it is FolderItem } && rows.none { it is ChatItem } }
        idleUntil { collapsed() }
        assertTrue(collapsed())
        viewModel.switchFolder(team.folder.id, true)
        idleUntil { items().any { (it as? ChatItem)?.task?.chatId == chat.id } }
        assertTrue(items().any { (it as? ChatItem)?.task?.chatId == chat.id })
        viewModel.destroy()
    }

    /** A workspace of one on the messenger's plan gets the invite banner on top of the list; dismissing it drops it. */
    @Test
    fun aOnePersonWorkspaceSeesTheInviteBannerUntilItIsDismissed() {
        val token = api.newWorkspaceOwner("ida@example.test")
        val chat = api.newChat(token, "General")
        val koin = api.koin(token)
        // The app loads bootstrap (and with it the plan) on sign-in, before the list opens.
        api.call { koin.get<BootstrapRepository>().fetchBootstrap(true) }
        val viewModel = koin.get<ChatsViewModel>()
        val adapter = showList(viewModel)
        // The adapter's count can run ahead of its items while an update is applied: such a read counts as none.
        fun items() = runCatching { (0 until adapter.itemCount).map { adapter.getItem(it) } }.getOrDefault(emptyList())
        idleUntil { items().any { it is InviteEmployeesItem } && items().any { (it as? ChatItem)?.task?.chatId == chat.id } }
        assertTrue(items().firstOrNull() is InviteEmployeesItem)

        viewModel.hideInviteBanner()
        idleUntil { items().none { it is InviteEmployeesItem } && items().any { it is ChatItem } }
        assertTrue(items().none { it is InviteEmployeesItem } && items().any { it is ChatItem })
        viewModel.destroy()
    }

    @Test
    fun theListShowsTheServersChatsUnderTheirFolders() {
        val token = api.newWorkspaceOwner("lea@example.test")
        api.newChat(token, "General")
        api.newChat(token, "Design")
        val koin = api.koin(token)
        val viewModel = koin.get<ChatsViewModel>()

        val adapter = showList(viewModel)

        fun chatNames() = (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? ChatItem)?.task?.value?.name }
        idleUntil { chatNames().containsAll(listOf("General", "Design")) }

        assertEquals(setOf("General", "Design"), chatNames().toSet())
        assertTrue((0 until adapter.itemCount).any { adapter.getItem(it) is FolderItem })
        // The state may still say LOADING for a moment after the rows show: wait for it to settle.
        var state: ListState? = null
        val job = api.scope.launch { viewModel.store.loadingState.collect { state = it } }
        idleUntil { state == ListState.LIST }
        job.cancel()
        assertEquals(ListState.LIST, state)
        viewModel.destroy()
    }
}
