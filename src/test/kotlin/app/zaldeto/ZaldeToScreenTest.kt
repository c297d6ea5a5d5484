package app.zaldeto

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.id.ScopedId
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import chat.discussion.DiscussionDetailsScreen
import chat.discussion.DiscussionDetailsViewModel
import com.belbero.model.user.User
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.UserRecord

/**
 * Adding a bot to a chat from its details screen: the bot picker (ZaldeToScreen) lists the
 * workspace's bots from the stub server, one is picked and confirmed, and the chat has it.
 */
@RunWith(RobolectricTestRunner::class)
class ZaldeToScreenTest {

    private val api = StubApi()
    private val scopes = mutableListOf<String>()
    private lateinit var koin: Koin
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        // Destroys the details screen and what it started; then runs what they left on the main looper.
        activityController.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        scopes.forEach { koin.getScopeOrNull(it)?.close() }
        api.scope.cancel()
        api.stop()
    }

    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** Idles the looper until [condition] holds (a minute at most: CI may be busy). */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) idle()
    }

    private fun rowTitled(list: RecyclerView, title: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            row.findViewById<TextView>(R.id.selectable_bot_title)?.text?.toString() == title
        }

    @Test
    fun aBotPickedFromTheDetailsIsAddedToTheChat() {
        val token = api.newWorkspaceOwner("kim@example.test")
        koin = api.koin(token)
        val chat = api.newChat(token, "Releases")
        // A bot of Kim's workspace (the server's integrations make them; none is in the chat yet).
        val bot = api.server.withState { state ->
            val companyId = state.users.getValue(token.id).user.companyId
            val id = state.nextId()
            UserRecord(User(id = id, displayName = "Deploy bot", botSource = "Deploy", companyId = companyId), -1, "bot$id")
                .also { state.users[id] = it }.user
        }

        val activity = activityController.setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        // The chat's details, opened as the chat screen opens them: a ScopedId under its components scope.
        val uuid = UUID.randomUUID().toString()
        koin.getOrCreateScope("chat:components:$uuid", named("ChatComponents"))
        scopes += listOf(DiscussionDetailsViewModel::class.java.name, "chat:components:$uuid")
        val deeplink = ScopedId(chat.id, uuid)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        repeat(10) { idle() }
        (router.getTopController() as DiscussionDetailsScreen).openBotSelection()
        repeat(5) { idle() }
        assertTrue(router.getTopController() is ZaldeToScreen)

        waitFor { container.findViewById<RecyclerView>(R.id.select_list)?.let { rowTitled(it, "Deploy") } != null }
        rowTitled(container.requireViewById(R.id.select_list), "Deploy")!!.performClick()
        val confirm = container.requireViewById<View>(R.id.select_confirm)
        waitFor { confirm.isEnabled && confirm.visibility == View.VISIBLE }
        confirm.performClick()

        fun chatBots() = api.server.withState { state -> state.chats.getValue(chat.id).bots.toList() }
        waitFor { chatBots().isNotEmpty() }
        assertEquals(listOf(bot.id), chatBots())
        assertTrue(router.getTopController() is DiscussionDetailsScreen)
    }
}
