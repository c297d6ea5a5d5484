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
import com.belbero.model.user.User
import com.bluelinelabs.conductor.Conductor
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // Koin's repositories outlive a test, and each test's stub server hands out the same ids.
        koin.get<ChatMembersRepository>().clearCaches()
        koin.get<app.di5.UserRepository>().clearCaches()
        val chat = api.newChat(token, "General")
        api.buyLicences(token)
        val bob = (api.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success<User>).value
        api.call { koin.get<ChatMembersRepository>().inviteMembers(chat.id, listOf(bob.id)) }

        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val deeplink = DeeplinkTypeA(chat.id)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        val screen = router.getTopController() as ChatMembersScreen

        // The members the screen's data source holds, once each has its user loaded.
        fun members(): List<Long> = screen.viewModel.listState.replayCache.lastOrNull()?.items.orEmpty()
            .filter { it.value?.id == it.userId }.map { it.userId }
        // Idle the looper until the list shows both members (a minute at most: CI may be busy).
        val deadline = System.currentTimeMillis() + 60_000
        while ((members().size < 2 || "ann" !in texts(container)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric's frames don't lay the lazy list out again when its items arrive: lay it out here.
            composeRoot(container)?.measureAndLayoutForTest()
            Thread.sleep(10)
        }
        assertEquals(listOf(token.id, bob.id).sorted(), members().sorted())
        assertTrue(texts(container).toString(), "ann" in texts(container))
    }

    @Test
    fun twoMembersAddedAtOnceRaiseTheCountByTwo() {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        koin.get<ChatMembersRepository>().clearCaches()
        koin.get<app.di5.UserRepository>().clearCaches()
        val chat = api.newChat(token, "General")
        api.buyLicences(token, 2)
        val bob = (api.call { koin.get<CompanyRepository>().inviteEmployee("bob@example.test") } as Result.Success<User>).value
        val carl = (api.call { koin.get<CompanyRepository>().inviteEmployee("carl@example.test") } as Result.Success<User>).value
        // The app's socket client is online as ann, as in the signed-in app.
        api.socketEvents(koin, token)

        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val deeplink = DeeplinkTypeA(chat.id)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)

        fun count(n: Int) = activity.resources.getQuantityString(app.members.ui.R.plurals.members_count, n, n)
        fun waitFor(text: String) {
            val deadline = System.currentTimeMillis() + 60_000
            while (text !in texts(container) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                composeRoot(container)?.measureAndLayoutForTest()
                Thread.sleep(10)
            }
        }
        waitFor(count(1))
        assertTrue(texts(container).toString(), count(1) in texts(container))

        // Bob and Carl are added in one go (another device of ann's): the server sends one event with both.
        api.call { koin.get<ChatMembersRepository>().inviteMembers(chat.id, listOf(bob.id, carl.id)) }
        waitFor(count(3))
        assertTrue(texts(container).toString(), count(3) in texts(container))
    }
}
