package app.members

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.chat3.ChatMembersRepository
import app.di4.StubApi
import app.members.chat.ChatMembersScreen
import app.members.deeplink.DeeplinkTypeA
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import app.repository2.CompanyRepository
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.model.user.User
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The chat member list as the app opens it (the members deeplink module's navigator for
 * DeeplinkTypeA): it lists the chat's members from the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMembersScreenTest {

    private val api = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        // Destroys the screen, which destroys its data source.
        activityController.pause().stop().destroy()
        // Runs what the screen left queued on the main looper (Compose's snapshot notifications
        // among it), which the next test's looper reset would otherwise drop.
        shadowOf(Looper.getMainLooper()).idle()
        api.scope.cancel()
        api.stop()
    }

    private lateinit var container: FrameLayout

    /** Opens the chat's member list through the members deeplink's navigator, in a started activity. */
    /** Ann, a new workspace's owner, her app's Koin, and her chat "General". */
    private fun annsChat(): Triple<IdToken, Koin, Chat> {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // Koin's repositories outlive a test, and each test's stub server hands out the same ids.
        koin.get<ChatMembersRepository>().clearCaches()
        koin.get<app.di5.UserRepository>().clearCaches()
        return Triple(token, koin, api.newChat(token, "General"))
    }

    /** A colleague that Ann invites by [email] (a licence bought for each beforehand). */
    private fun employee(koin: Koin, email: String): User =
        (api.call { koin.get<CompanyRepository>().inviteEmployee(email) } as Result.Success<User>).value

    private fun openMembers(koin: Koin, chatId: Long): Router {
        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val deeplink = DeeplinkTypeA(chatId)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        return router
    }

    /** Idles the looper until [done] (a minute at most: CI may be busy). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric's frames don't lay the lazy list out again when its items arrive: lay it out here.
            composeRoot(container)?.measureAndLayoutForTest()
            Thread.sleep(10)
        }
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(view: View): List<String> = composeRoot(view)?.semanticsOwner
        ?.getAllSemanticsNodes(mergingEnabled = false)
        ?.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .orEmpty()

    @Test
    fun theMembersDeeplinkListsTheChatsMembers() {
        val (token, koin, chat) = annsChat()
        api.buyLicences(token)
        val bob = employee(koin, "bob@example.test")
        api.call { koin.get<ChatMembersRepository>().inviteMembers(chat.id, listOf(bob.id)) }

        val screen = openMembers(koin, chat.id).getTopController() as ChatMembersScreen

        // The members the screen's data source holds, once each has its user loaded.
        fun members(): List<Long> = screen.viewModel.listState.replayCache.lastOrNull()?.items.orEmpty()
            .filter { it.value?.id == it.userId }.map { it.userId }
        idleUntil { members().size >= 2 && "ann" in texts(container) }
        assertEquals(listOf(token.id, bob.id).sorted(), members().sorted())
        assertTrue(texts(container).toString(), "ann" in texts(container))
    }

    @Test
    fun twoMembersAddedAtOnceRaiseTheCountByTwo() {
        val (token, koin, chat) = annsChat()
        api.buyLicences(token, 2)
        val bob = employee(koin, "bob@example.test")
        val carl = employee(koin, "carl@example.test")
        // The app's socket client is online as ann, as in the signed-in app.
        api.socketEvents(koin, token)

        openMembers(koin, chat.id)

        fun count(n: Int) = container.resources.getQuantityString(app.members.ui.R.plurals.members_count, n, n)
        idleUntil { count(1) in texts(container) }
        assertTrue(texts(container).toString(), count(1) in texts(container))

        // Bob and Carl are added in one go (another device of ann's): the server sends one event with both.
        api.call { koin.get<ChatMembersRepository>().inviteMembers(chat.id, listOf(bob.id, carl.id)) }
        idleUntil { count(3) in texts(container) }
        assertTrue(texts(container).toString(), count(3) in texts(container))
    }
}
