/*
 * Exercises chat.module's details pieces against the stub server. DiscussionDetailsViewModel is
 * resolved from a Koin scope named after its class, with a chat id and a components-scope uuid as
 * parameters. DiscussionEditScreen and UserGarsaTorScreen are pushed on a Conductor router.
 * setup() writes a group tag holding Bob straight into the server's state and attaches it to Ann's
 * chat over HTTP; Bob is never posted as a member, yet the tests expect him among the members.
 * tearDown closes every Koin scope recorded in scopes.
 */
package chat.discussion

import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import app.chat.role.DiscussionEditScreen
import chat.BindingIds
import com.belbero.ui.views.input.InputFieldView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import leakcanary.AppWatcher
import org.robolectric.Robolectric
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.chat.tag.UserGarsaTorScreen
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.material.appbar.MaterialToolbar
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.repository2.CompanyRepository
import co.quateto.items.common.PromptItem
import co.quateto.items.common.user.UserItem
import com.belbero.chat.item.GroupTagItem
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.model.user.User
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.TagRecord

/**
 * A chat's details as chat.module gives them to its screens: the view model of the details
 * screens (members tab, kick, leave) and the group tag's members screen, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class DiscussionDetailsTest {
    private val stub = StubApi()
    private val scopes = mutableListOf<String>()
    private lateinit var koin: Koin

    @After
    fun tearDown() {
        scopes.forEach { koin.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    /**
     * Each call advances the main looper by 20 ms of virtual time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    /** The chat "General" of Ann, with Bob in it and the group tag "Design" (Bob's) added to it. */
    private class Setup(val token: IdToken, val chat: Chat, val bob: User, val tagId: Long)

    private fun setup(): Setup {
        val token = stub.newWorkspaceOwner("ann@example.test")
        koin = stub.koin(token)
        val chat = stub.newChat(token, "General")
        stub.buyLicences(token)
        val bob = (stub.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success).value
        val tagId = stub.server.withState { state ->
            TagRecord(state.nextId(), bob.companyId!!, 0, "Design", "#3366ff").also { it.userIds += bob.id; state.tags[it.id] = it }.id
        }
        // The tag is attached over HTTP with Ann's token.
        send(token, "chats/${chat.id}/group_tags", """{"group_tag_ids":[$tagId]}""")
        return Setup(token, chat, bob, tagId)
    }

    /**
     * A plain POST to /api/v3/<path> with the token's bearer and user-id headers. The response is
     * closed unread, so a failed request does not fail the test here.
     */
    private fun send(token: IdToken, path: String, body: String) {
        val request = Request.Builder().url("${stub.server.baseUrl}/api/v3/$path")
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** A Conductor router in an activity, with a blank root screen beneath the one a test pushes. */
    private fun router(): Router {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // The theme is set after setup(); screens pushed later inflate their views with it.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        // A blank root means that a pushed screen which closes leaves a backstack size of 1.
        router.setRoot(RouterTransaction.with(BlankScreen()))
        return router
    }

    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View = FrameLayout(container.context)
    }

    /** What chatScope does for the details screens, under a chat screen's components scope. */
    private fun detailsViewModel(chatId: Long): DiscussionDetailsViewModel {
        val uuid = UUID.randomUUID().toString()
        koin.getOrCreateScope("chat:components:$uuid", named("ChatComponents"))
        val name = DiscussionDetailsViewModel::class.java.name
        scopes += listOf(name, "chat:components:$uuid")
        // getOrCreateScope reuses the scope if it already exists, and the chat id and uuid are
        // passed as the view model's parameters.
        return koin.getOrCreateScope(name, named(name)).get { parametersOf(chatId, uuid) }
    }

    /**
     * Attaches the source to an offscreen RecyclerView with a FastAdapter and pumps the looper,
     * for up to 1500 rounds, until `until` holds on the items. It returns whatever items are
     * there, even if the condition never held.
     */
    private fun itemsOf(source: app.listcontroller.ItemDataSource<DecoratedItem<*>>, until: (List<DecoratedItem<*>>) -> Boolean): List<DecoratedItem<*>> {
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        source.attach(recycler, adapter)
        // The !! fails the test on a null item.
        fun items() = (0 until adapter.itemCount).map { adapter.getItem(it)!! }
        repeat(1500) { if (!until(items())) { idle(); Thread.sleep(5) } }
        return items()
    }

    @Test
    fun theDetailsListTheChatsGroupTagThenItsMembersThenWhenItWasCreated() {
        val setup = setup()
        val viewModel = detailsViewModel(setup.chat.id)

        // Loading counts as done once the last row is a PromptItem.
        val items = itemsOf(viewModel.chatInfoLoader) { it.lastOrNull() is PromptItem }
        assertEquals(setup.tagId, (items[0] as GroupTagItem).groupTag.id)
        assertEquals(listOf(setup.token.id, setup.bob.id).sorted(), items.filterIsInstance<UserItem>().map { it.user.id })
        // Four rows are expected: the tag, Ann and Bob, and the closing PromptItem.
        assertEquals(4, items.size)
        // The test waits until pushed holds the chat's name.
        stub.call { while (viewModel.pushed.value != "General") delay(20) }
    }

    @Test
    fun aKickedMemberAndThenTheUserWhoLeftAreNoLongerInTheChat() {
        val setup = setup()
        val viewModel = detailsViewModel(setup.chat.id)
        fun members() = stub.server.withState { state -> state.chats.getValue(setup.chat.id).members.keys.toSet() }
        // Leaving names the chat it left: the chat has loaded (as on the screen) before the user kicks and leaves.
        stub.call { while (viewModel.pushed.value != "General") delay(20) }

        // After the kick, the test polls the server's members until Bob is gone.
        viewModel.removeMember(setup.bob.id)
        stub.call { while (setup.bob.id in members()) delay(20) }

        // After this call, with no polling, the test expects Ann herself to be gone from the
        // chat's members on the server.
        stub.call { viewModel.loadInfo() }
        assertFalse(setup.token.id in members())
    }

    @Test
    fun aNameTypedIntoTheEditScreenIsSavedAndAnEmptyOneShowsTheServersMessage() {
        val setup = setup()
        val uuid = UUID.randomUUID().toString()
        // The chat screen's components scope, which the details screens share with it.
        koin.getOrCreateScope("chat:components:$uuid", named("ChatComponents"))
        // The view model's scope name is recorded too, so that tearDown closes that scope if the
        // screens created it.
        scopes += listOf(DiscussionDetailsViewModel::class.java.name, "chat:components:$uuid")

        val router = router()
        router.pushController(RouterTransaction.with(DiscussionEditScreen(setup.chat.id, uuid)))
        repeat(20) { idle() }
        val screen = router.backstack.last().controller.view!!
        val name = screen.requireViewById<InputFieldView>(BindingIds.nameInput).editText

        // A single space: the test expects the input to show the error "Name is empty".
        name.setText(" ")
        screen.requireViewById<View>(BindingIds.submitButton).performClick()
        // Polls up to 500 rounds until an error appears; a timeout is left for the assertion below
        // to catch.
        repeat(500) { if (screen.requireViewById<InputFieldView>(BindingIds.nameInput).inputLayout.error == null) { idle(); Thread.sleep(5) } }
        assertEquals("Name is empty", screen.requireViewById<InputFieldView>(BindingIds.nameInput).inputLayout.error?.toString())

        name.setText("Design team")
        screen.requireViewById<View>(BindingIds.submitButton).performClick()
        // Waits until the screen has popped and only BlankScreen is left.
        repeat(500) { if (router.backstackSize > 1) { idle(); Thread.sleep(5) } }
        assertEquals("Design team", stub.server.withState { state -> state.chats.getValue(setup.chat.id).name })
        // Saved, the screen closes.
        assertEquals(1, router.backstackSize)
    }

    @Test
    fun theGroupTagScreenShowsTheTagsNameAndListsItsUsers() {
        val setup = setup()
        // The tag screen's scope id is recorded so that tearDown closes it; it must match the
        // "garsaTor:<chat>:<tag>" form the screen opens.
        scopes += "garsaTor:${setup.chat.id}:${setup.tagId}"
        val router = router()
        router.pushController(RouterTransaction.with(UserGarsaTorScreen(setup.tagId, setup.chat.id)))
        repeat(20) { idle() }
        val screen = router.backstack.last().controller.view!!
        val list = screen.requireViewById<RecyclerView>(BindingIds.list)
        // The test waits for the first rows, then runs ten more rounds so that rows still arriving
        // are in before the list is read.
        repeat(1500) { if (list.adapter!!.itemCount == 0) { idle(); Thread.sleep(5) } }
        repeat(10) { idle() }

        // Each row is cast to UserItem, so any other row type fails the test.
        val users = (0 until list.adapter!!.itemCount).map { ((list.adapter as FastAdapter<*>).getItem(it) as UserItem).user.id }
        assertEquals(listOf(setup.bob.id), users)
        // The toolbar title is expected to be "Group " followed by the tag's name.
        assertEquals("Group Design", screen.requireViewById<MaterialToolbar>(BindingIds.toolbar).title.toString())
    }
}
