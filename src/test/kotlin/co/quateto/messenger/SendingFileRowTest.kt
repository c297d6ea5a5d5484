package co.quateto.messenger

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.hasFlag
import app.di4.StubApi
import co.quateto.discussions.item.ChatItem
import co.quateto.messenger.item.message.attach.MessageFileAttachItem
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.FastAdapter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.createManifestProviders

/**
 * From the launcher with a stored session: the user opens a chat from the chats tab and sends a
 * file from the file browser while offline; the chat then holds the file message still sending,
 * and its row (the file with the sending mark, a Compose vector) is drawn.
 */
@RunWith(RobolectricTestRunner::class)
class SendingFileRowTest {
    private val api = StubApi()
    private var launched: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        launched?.pause()?.stop()?.destroy()
        api.scope.cancel()
        api.stop()
    }

    /** Idles the main looper until [condition] holds, for at most about a minute. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun <T : View> views(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    private fun texts(root: RootForTest) = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node } }

    @Test
    fun aChatHoldingAFileMessageStillSendingDrawsItsRow() {
        val token = api.newWorkspaceOwner("olga@example.test")
        api.put(token, "profile", """{"user":{"name":"Olga"}}""")  // a user without a name is sent to set it up first
        val chat = api.newChat(token, "General")
        api.newMessage(token, chat.id, "the minutes follow")  // the file joins this message's group: its row carries the mark
        api.koin(token)

        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .also { launched = it }
        val host = controller.setup().get()
        val router = host.javaClass.superclass.getDeclaredMethod("getRouter").let { it.isAccessible = true; it.invoke(host) as Router }

        // The chats tab's row of "General" (scrolled to), tapped.
        fun chatRow(): View? = views(host.window.decorView, RecyclerView::class.java).firstNotNullOfOrNull { list ->
            val adapter = list.adapter as? FastAdapter<*> ?: return@firstNotNullOfOrNull null
            (0 until adapter.itemCount).firstOrNull { (adapter.getItem(it) as? ChatItem)?.task?.value?.name == "General" }
                ?.let { list.findViewHolderForAdapterPosition(it)?.itemView ?: run { list.scrollToPosition(it); null } }
        }
        waitFor { chatRow() != null }
        // (A tap while the tab is still coming in is dropped, as on a device: the user taps again.)
        waitFor { router.backstack.last().controller is ChatScreen || chatRow()!!.performClick() && false }
        val screen = router.backstack.last().controller as ChatScreen
        waitFor { screen.viewModel.sendEvents.isCompleted }

        // Offline: the file's upload waits for the network, so its message stays unsent.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val offline = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, offline)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, offline) }

        // The composer's attach button, "File" in its sheet, and the file browser's answer.
        val root = screen.view!!
        root.requireViewById<View>(R.id.composer_attach).performClick()
        fun fileEntry() = ShadowDialog.getShownDialogs().filter { it.isShowing }
            .flatMap { dialog -> views(dialog.window!!.decorView, View::class.java).filterIsInstance<RootForTest>() }
            .flatMap { texts(it) }.firstOrNull { (text, node) -> text == "File" && node.config.getOrNull(SemanticsActions.OnClick) != null }?.second
        waitFor { fileEntry() != null }
        fileEntry()!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val browser = shadowOf(host).nextStartedActivityForResult.intent
        val notes = File(host.cacheDir, "notes.txt").apply { writeText("minutes") }
        shadowOf(host).receiveResult(browser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        waitFor { screen.viewModel.draftState.value?.attaches?.size == 1 }
        val send = root.requireViewById<View>(R.id.composer_send)
        waitFor { send.isEnabled }
        send.performClick()

        // The message's file row, marked as sending (flag 2), laid out and showing the file's name.
        val list = root.requireViewById<RecyclerView>(R.id.recycler)
        fun sendingRow(): View? {
            val adapter = list.adapter as FastAdapter<*>
            return (0 until adapter.itemCount).firstOrNull { (adapter.getItem(it) as? MessageFileAttachItem)?.flags?.hasFlag(2) == true }
                ?.let { list.findViewHolderForAdapterPosition(it)?.itemView }
        }
        waitFor { sendingRow()?.let { row -> views(row, View::class.java).filterIsInstance<RootForTest>().flatMap { texts(it) }.any { (text, _) -> text.endsWith(".txt") } } == true }
    }
}
