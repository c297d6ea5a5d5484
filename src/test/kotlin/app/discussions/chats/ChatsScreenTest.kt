/*
 * Hosts ChatsScreen on its own in a bare AppCompatActivity through a Conductor router, without
 * MainScreen. It then polls the main looper until the stub server's chats appear as rows. Next it
 * clicks the create button and looks up the Compose sheet's clickable "New chat" node by its
 * semantics. It invokes that node's click action and expects CreateChatScreen on top of the back
 * stack. Both idleUntil and composeRoot only poll and search; the assertions after them report a
 * failure.
 */
package app.discussions.chats

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.config.Config
import app.di4.StubApi
import co.quateto.discussions.item.ChatItem
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.mikepenz.fastadapter.FastAdapter
import create.chat.CreateChatScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The chats tab (what MainScreen opens as ChatsScreen): the server's chats as rows, and the create
 * button's "New chat" opening the new-chat screen.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** Runs the main looper (moving its clock on) until [done] holds or about 30 seconds passed. */
    private fun idleUntil(done: () -> Boolean) {
        // Each of the 300 rounds moves the looper clock on by 100 ms and sleeps 100 ms of real
        // time, so background work can progress too. On timeout it returns silently.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(100)
        }
    }

    /**
     * Returns the first Compose host found depth-first, or null when the tree holds none.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun chatsTabShowsTheServersChatsAndNewChatOpensItsScreen() {
        val token = api.newWorkspaceOwner("ina@example.test")
        api.newChat(token, "General")
        api.newChat(token, "Design")
        api.koin(token)
        runBlocking { Config.awaitUpdate() }

        val activityController = Robolectric.buildActivity(AppCompatActivity::class.java)
        // Set before setup() so the theme is in place when the activity is created.
        activityController.get().setTheme(R.style.AppTheme)
        val activity = activityController.setup().get()
        // Installed with an empty watcher list. It is skipped when an earlier test in the same JVM
        // already installed it.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // A null saved state gives a fresh router with an empty back stack.
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(ChatsScreen()))

        val recycler = container.findViewById<RecyclerView>(R.id.recycler)!!
        @Suppress("UNCHECKED_CAST")
        fun chatNames(): List<String> {
            // The screen may not have set its adapter yet; an empty list keeps idleUntil polling.
            val adapter = recycler.adapter as? FastAdapter<*> ?: return emptyList()
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? ChatItem)?.task?.value?.name }
        }
        idleUntil { chatNames().containsAll(listOf("General", "Design")) }
        // The set equality also fails if rows for chats other than the two created ones appear.
        assertEquals(setOf("General", "Design"), chatNames().toSet())

        // The create button opens the sheet of create actions; "New chat" opens the new-chat screen.
        val fab = container.findViewById<View>(R.id.fab)!!
        // The create button is clicked only once it is enabled.
        idleUntil { fab.isEnabled }
        fab.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = composeRoot(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The sheet's nodes appear only after its first composition.
        idleUntil { sheet.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).isNotEmpty() }
        // With merging on, the clickable row carries its child's "New chat" text, so one node
        // holds both the text and the click action.
        val newChat = sheet.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "New chat" } &&
                node.config.getOrNull(SemanticsActions.OnClick) != null
        }
        // Calls the node's click action directly instead of dispatching a touch.
        newChat.config[SemanticsActions.OnClick].action!!.invoke()
        idleUntil { router.backstack.last().controller is CreateChatScreen }
        // On failure the message lists the back stack's controller class names.
        assertTrue(router.backstack.map { it.controller.javaClass.simpleName }.toString(),
            router.backstack.last().controller is CreateChatScreen)
    }
}
